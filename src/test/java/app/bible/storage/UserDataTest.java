/*
 * Exercises the write side of BibleDatabase on the shipped bible.db: bookmark and mark toggles,
 * one note per verse with listing and deletion, blessing rotation with its sent counter, and
 * rebuilding the bless table when it is gone. Each test opens a connection first and relies on the
 * base class to reset the singleton afterwards.
 */
package app.bible.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elberfelder.bibel.util.BibleTextHelper;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Bookmarks, marks, notes and blessings on the shipped bible.db. */
public class UserDataTest extends StartedAppTest {

    @Before
    public void open() {
        db.openDatabase();
    }

    /**
     * Collects column 0, the verse _id, from every row and closes the cursor, so a call can wrap a
     * query directly. Starting at -1 covers cursors that come back already on their first row.
     */
    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<>();
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void bookmarksToggle() {
        // toggleBookmark takes the verse _id as a string and returns the new state: true when it
        // adds a bookmark, false when it removes one.
        assertTrue(db.toggleBookmark("2"));
        assertTrue(db.toggleBookmark("4"));
        assertTrue(db.isBookmarked("2"));
        // Bookmarked verses are listed in _id order.
        assertEquals(List.of(2, 4), ids(db.getBookmarkedVerses()));

        assertFalse(db.toggleBookmark("2"));
        assertFalse(db.isBookmarked("2"));
        assertEquals(List.of(4), ids(db.getBookmarkedVerses()));
    }

    @Test
    public void marksOfAnyValueToggle() {
        // Marks toggle like bookmarks: values 1 and 2 both count as marked, and repeating the same
        // call removes the mark and returns false.
        assertTrue(db.setVerseMark("3", 1));
        assertTrue(db.setVerseMark("5", 2));
        assertTrue(db.isVerseMarked("5"));
        assertEquals(List.of(3, 5), ids(db.getMarkedVerses()));

        assertFalse(db.setVerseMark("5", 2));
        assertFalse(db.isVerseMarked("5"));
        assertFalse(db.setVerseMark("3", 1));
        assertEquals(List.of(), ids(db.getMarkedVerses()));
    }

    @Test
    public void notesAreSavedOncePerVerseListedAndDeleted() {
        db.saveNote(10, 1, 1, "first");
        db.saveNote(40, 6, 24, "blessing");
        // A second save for the same book number, chapter and verse replaces the text instead of
        // adding a row.
        db.saveNote(10, 1, 1, "changed");
        int id = db.getNoteId(10, 1, 1);
        // getNote joins the note text, its stored timestamp and the note id with "|".
        String[] note = db.getNote(10, 1, 1).split("\\|");
        assertEquals("changed", note[0]);
        // The stored time uses the yyyy-MM-dd HH:mm:ss form that formatDate parses.
        assertTrue(note[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), note[2]);
        // A verse without a note gives id 0 and a null note.
        assertEquals(0, db.getNoteId(10, 1, 2));
        assertNull(db.getNote(10, 1, 2));

        Cursor notes = db.getNotes();
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        // The note on book 10, 1:1 comes first, joined to verse _id 1 and its text. Column 7 holds
        // the note, and column 8 holds the formatted date in parentheses.
        assertEquals(1, notes.getInt(0));
        assertEquals("In the beginning God created the heaven and the earth.", notes.getString(4));
        assertEquals("changed", notes.getString(7));
        assertEquals("(" + BibleTextHelper.INSTANCE.formatDate(note[1]) + ")", notes.getString(8));
        notes.moveToNext();
        // Book 40, 6:24 is verse _id 8, one before the _id 9 of 6:25.
        assertEquals(8, notes.getInt(0));
        assertEquals("blessing", notes.getString(7));
        notes.close();

        // deleteNote takes the note id, not the verse key.
        db.deleteNote(id);
        assertEquals(0, db.getNoteId(10, 1, 1));
        assertEquals(1, db.getNotes().getCount());
    }

    @Test
    public void blessingsRotateAndCountAsSent() {
        Set<String> verses = new HashSet<>();
        // Three draws cover verses 24 to 26 once each, and afterwards every row's sent count is 1,
        // so no verse is drawn twice before all are drawn.
        for (int i = 0; i < 3; i++) {
            // Each blessing is a list of verse, book _id, chapter, book name and text, all as
            // strings.
            List<String> blessing = db.getRandomBlessing();
            assertEquals("3", blessing.get(1));
            assertEquals("6", blessing.get(2));
            assertEquals("Numbers", blessing.get(3));
            assertTrue(blessing.get(4).startsWith("The LORD"));
            verses.add(blessing.get(0));
        }
        assertEquals(Set.of("24", "25", "26"), verses);
        Cursor sent = db.getReadableDatabase().rawQuery("SELECT min(sent), max(sent) FROM bless", null);
        sent.moveToFirst();
        assertEquals(1, sent.getInt(0));
        assertEquals(1, sent.getInt(1));
        sent.close();
    }

    @Test
    public void blessingLoadsBlessSqlWhenTableIsMissing() {
        SQLiteDatabase helperDb = db.getWritableDatabase();
        helperDb.execSQL("DROP TABLE bless");
        BibleTextHelper.INSTANCE.getPrefs(app).edit().putBoolean("isUpgraded", false).commit();

        // With the table dropped and isUpgraded cleared, the first call returns an empty list but
        // leaves the bless table rebuilt from bless.sql. The next call draws a full five-item
        // blessing from it.
        assertTrue(db.getRandomBlessing().isEmpty());
        assertTrue(db.tableExists(helperDb, "bless"));
        assertEquals(5, db.getRandomBlessing().size());
    }
}
