/*
 * Checks the two start paths of database preparation. A first start must leave bible.db, the ready
 * flag and its preference flags in place. A later start depends on isUpgraded. When it is true,
 * the ready flag is set without waiting. When it is false, readiness comes only after the
 * background start ends, and the bless table is rebuilt by then.
 */
package app.bible.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import elberfelder.bibel.AppState;
import elberfelder.bibel.util.BibleTextHelper;

import org.junit.Test;

import java.io.File;

public class AppStartTest extends StartedAppTest {

    @Test
    public void firstStartCopiesDatabaseAndLaterStartTakesFastPath() throws Exception {
        SharedPreferences prefs = BibleTextHelper.INSTANCE.getPrefs(app);
        assertTrue(app.getDatabasePath("bible.db").exists());
        assertTrue(AppState.databaseReady);
        // qpreisOzqkm is one of the flags the first start sets; this test only checks that it is
        // true.
        assertTrue(prefs.getBoolean("qpreisOzqkm", false));
        assertTrue(prefs.getBoolean("isUpgraded", false));
        // The shipped database holds three books, so the stored total is 3.
        assertEquals(3, prefs.getInt("bookTotal", 0));

        // Clearing the singleton makes the next onCreate build a new BibleDatabase, as a fresh
        // process start would.
        resetSingleton();
        app.onCreate();
        // No background task or looper run: the fast path flags ready at once.
        assertTrue(AppState.databaseReady);
    }

    @Test
    public void startUpgradesDatabaseWithoutBlessTable() throws Exception {
        File file = app.getDatabasePath("bible.db");
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE bless");
        old.close();
        // commit writes at once, so the cleared flag is stored before onCreate reads it and takes
        // the upgrade path.
        BibleTextHelper.INSTANCE.getPrefs(app).edit().putBoolean("isUpgraded", false).commit();

        resetSingleton();
        app.onCreate();
        // Right after onCreate the flag is still false, which shows the upgrade runs in the
        // background.
        assertFalse(AppState.databaseReady);
        awaitStart();

        assertTrue(AppState.databaseReady);
        assertTrue(BibleTextHelper.INSTANCE.getPrefs(app).getBoolean("isUpgraded", false));
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // bless.sql holds three rows.
        assertEquals(3, DatabaseUtils.queryNumEntries(upgraded, "bless"));
        upgraded.close();
    }
}
