/*
 * Starts database preparation each time the app process starts, and keeps static flags that other
 * code reads and that the tests reset between runs.
 */
package elberfelder.bibel;

import android.app.Application;

import app.bible.storage.BibleDatabase;

/**
 * The app's Application, named in the manifest, and its shared state. Starting the app prepares
 * the database.
 */
public class AppState extends Application {
    // Set once the database file is in place and upgraded.
    public static boolean databaseReady;
    // The language that stored text is decoded for.
    public static String language;
    // How often getRandomBlessing has tried again after finding nothing.
    public static int retryCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // The tests show that preparation sets databaseReady either at once or after its
        // background work ends.
        BibleDatabase.getInstance(this).prepareDatabase();
    }
}
