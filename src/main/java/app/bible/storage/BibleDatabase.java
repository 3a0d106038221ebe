/*
 * Manages the app's SQLite Bible database: on first run it copies a bundled file from assets into
 * the databases folder, and on an existing install it may add a bless table from a SQL script.
 * Progress is recorded in SharedPreferences and AppState. All queries go through one shared
 * connection that openDatabase opens and releaseDatabase closes using a reference count. Most
 * query methods use that connection directly and expect it to be open already. Only the book and
 * chapter lookups open it themselves, and they cache their results in preferences under a key
 * prefix plus a number. The expected order is prepareDatabase at startup, then openDatabase before
 * any reads or writes.
 */
package app.bible.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import elberfelder.bibel.AppState;
import elberfelder.bibel.R;
import elberfelder.bibel.util.BibleTextHelper;
import elberfelder.bibel.util.ErrorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Extends SQLiteOpenHelper, but every read and write in this class goes through its own
 * connection, opened by file path; the helper callbacks are left empty.
 */
public class BibleDatabase extends SQLiteOpenHelper {
    /**
     * Kept for access to assets, resources, preferences, colours and the logger.
     */
    private Context context;
    /**
     * Shared connection set by openDatabase and closed by releaseDatabase or close. After closing,
     * the field still holds the closed object, so null checks alone do not show whether it is
     * usable; isOpen does.
     */
    private SQLiteDatabase database;
    /**
     * Obtained from textHelper.getPrefs; getChapterVerses fetches it again on every call.
     */
    private SharedPreferences prefs;
    /**
     * Mirrors the "isUpgraded" preference. It is read at construction and read again in
     * loadBlessTable and getRandomBlessing, but prepareDatabase relies on whatever value the field
     * holds at that moment.
     */
    private boolean upgraded;
    // The database file's place in the app's databases folder
    private String location;
    private final BibleTextHelper textHelper = BibleTextHelper.INSTANCE;
    private final ErrorLogger logger = ErrorLogger.INSTANCE;

    /**
     * Runs the file setup on a background thread, then marks the database ready and caches the
     * book total on the main thread once that work is done.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {

        /**
         * The argument is not stored; the task reaches its helper through BibleDatabase.this.
         */
        InitTask(BibleDatabase dbHelper) { }

        @Override
        protected Void doInBackground(Void... unused) {
            boolean exists = BibleDatabase.this.databaseExists();
            // A missing or unopenable file is replaced by the asset copy. That copy is flagged as
            // upgraded straight away, so loadBlessTable will never run the script against it.
            if (!exists) {
                BibleDatabase.this.copyDatabaseFromAssets();
                BibleDatabase.this.prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                // An existing file only gets the bless script when "isUpgraded" is still false.
                BibleDatabase.this.loadBlessTable();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This runs only after doInBackground returns normally. An Error thrown by
            // copyDatabaseFromAssets ends the task before this point, so the ready flags are not
            // set.
            BibleDatabase.this.prefs.edit().putBoolean("qpreisOzqkm", true).apply();
            AppState.databaseReady = true;
            // A stored 0 means not yet counted. A count that itself comes back as 0 is stored as
            // 0, so the count is taken again on the next run.
            int oldStoredTotal = BibleDatabase.this.prefs.getInt("bookTotal", 0);
            if (oldStoredTotal == 0) {
                // getBookCount returns 0 while the connection is null, so a balanced open and
                // release pair surrounds the count.
                BibleDatabase.this.openDatabase();
                int freshBookTotal = BibleDatabase.this.getBookCount();
                BibleDatabase.this.prefs.edit().putInt("bookTotal", freshBookTotal).apply();
                BibleDatabase.this.releaseDatabase();
            }
        }
    }

    // Single shared instance of this class
    private static BibleDatabase instance = null;

    // Singleton pattern compliant method to get instance of database helper class
    public static synchronized BibleDatabase getInstance(Context context) {
        // The first caller's context is kept for the life of the process; contexts passed on later
        // calls are ignored.
        if (instance == null) instance = new BibleDatabase(context);
        return instance;
    }

    // Tracks how many times the database has been requested to be opened
    // and closed.
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Constructor takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     *
     * @param context
     */
    public BibleDatabase(Context context) {
        // Fixed name "bible.db" and version 1. The file path stored in location is derived
        // separately from the same name.
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = textHelper.getPrefs(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        // Every decodeText call in this class is given this language value. "DEFAULT" is used when
        // the preference is absent.
        AppState.language = prefs.getString("lsprecheBesta", "DEFAULT");
        // location stays null if no path is returned. It is the path used by the asset copy, the
        // existence check and openDatabase.
        File file = context.getDatabasePath("bible.db");
        if (file != null) {
            location = String.valueOf(file);
        }
    }

    /**
     * Left empty because the schema comes from the copied asset file and not from SQL here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteHelper will create an empty database.
    }

    /**
     * Left empty; the version passed to the helper is always 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing so far.
    }

    /**
     * Copy the database from the application's asset folder to the phone's
     * system folder where it can be accessed.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream inputStream = context.getAssets().open("bible.db");
            OutputStream outputStream = new FileOutputStream(location);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. For example, a 2500-byte file
            // is written in chunks of 1024, 1024 and 452 bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException ioex) {
            // The IOException is logged, then rethrown as an unchecked Error so that it propagates
            // out of the background task.
            logger.log(context, "DB Helper", "Copy db file", "Error: " + ioex);
            throw new Error("Problem copying database from resource file: " + ioex.getMessage());
        }
    }

    /**
     * Create the bless table if this is a database upgrade
     */
    private void loadBlessTable() {
        String query;
        // Read again because InitTask or an earlier call may have set the flag after this object
        // was built.
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                // Increments the open count; the matching releaseDatabase call is in the finally
                // block.
                openDatabase();
                // The table creation and every statement from bless.sql run inside one
                // transaction, committed and flagged only once all of them have run.
                database.beginTransactionNonExclusive();
                // The column order id, book, chapter, verse, sent matters, because
                // getRandomBlessing reads the bless row by column index 0 to 4.
                query = "CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);";
                database.execSQL(query);
                InputStream inputStream = context.getResources().getAssets().open("bless.sql");
                String sql = readStreamToString(inputStream);
                Scanner scanner = new Scanner(sql);
                // Each line of bless.sql is run as a separate execSQL call, so every statement
                // must fit on a single line.
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    database.execSQL(line);
                }
                scanner.close();
                database.setTransactionSuccessful();
                // The flag is written while the transaction is still open; the commit happens in
                // endTransaction in the finally block.
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } catch (IOException ioe) {
                logger.log(context, "DB Helper", "Add update", "Error: " + ioe);
                ioe.printStackTrace();
            } finally {
                database.endTransaction();
                releaseDatabase();
            }
        }
    }

    /**
     * Read the database update file into a string
     */
    private static String readStreamToString(InputStream inputStream) throws IOException {
        // Reads the whole stream as UTF-8 in chunks of 2048 characters. The input stream is closed
        // even when a read fails.
        StringWriter writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader stringReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int count;
            while ((count = stringReader.read(buffer)) != -1) {
                writer.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        return writer.toString();
    }

    /**
     * Check if the database exists
     *
     * @return true if exists, false if not
     */
    private boolean databaseExists() {
        // Returns false without opening anything when the path is missing or is a directory.
        // Otherwise it returns true only if SQLite can open the file for read and write.
        SQLiteDatabase checkDatabase = null;
        boolean exists = true;
        try {
            File file = new File(location);
            if (!file.exists() || file.isDirectory()) {
                return false;
            }
            // This check also writes to the file: it sets the locale and locking mode and stores
            // user version 1.
            checkDatabase = SQLiteDatabase.openDatabase(location, null, SQLiteDatabase.OPEN_READWRITE);
            checkDatabase.setLocale(Locale.getDefault());
            checkDatabase.setLockingEnabled(true);
            checkDatabase.setVersion(1);
        } catch (SQLiteException soex) {
            logger.log(context, "DB Helper", "Db exists?", "Error: " + soex);
        }
        // If openDatabase succeeded but a later setup call threw an SQLiteException, the handle is
        // non-null. It is closed here and the result is still true.
        if (checkDatabase != null) {
            checkDatabase.close();
        }
        exists = checkDatabase != null;
        return exists;
    }

    /**
     * Make sure the database file is in place and upgraded, then flag it as ready.
     */
    public void prepareDatabase() {
        // The fast path requires both an openable file and the upgraded flag. For example, an
        // existing file whose flag is false goes through InitTask, which runs loadBlessTable; a
        // missing file gets the asset copy.
        if (databaseExists() && upgraded) {
            prefs.edit().putBoolean("qpreisOzqkm", true).apply();
            AppState.databaseReady = true;
        } else {
            new InitTask(this).execute();
        }
    }

    /**
     * Open the database for operation. This is used so the database remains
     * open for the duration of its use.
     */
    public void openDatabase() {
        // Nested calls share the connection opened by the first call. If opening fails, the error
        // is logged and the count still rises, so a matching release is still needed. The database
        // field keeps its earlier value in that case.
        if (openCount.incrementAndGet() == 1) {
            try {
                database = SQLiteDatabase.openDatabase(location, null, SQLiteDatabase.OPEN_READWRITE);
                // WAL journal mode is set on every real open.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.log(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Release one open request; the database is closed when none remain.
     */
    public void releaseDatabase() {
        // Closes only when the last holder releases. Methods that check isOpen will open the
        // connection again afterwards.
        if (openCount.decrementAndGet() == 0) {
            if (database != null) database.close();
        }
    }

    /**
     * Closes the database and the helper.
     */
    @Override
    public synchronized void close() {
        // Closes the shared connection regardless of the open count, and clears the count so the
        // next openDatabase opens the file again.
        if (database != null) database.close();
        openCount.set(0);
        super.close();
    }

    /**
     * Check if a table exists
     *
     * @return true if exists, or false if not
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        // Works on whatever connection is passed in. Only zero versus more than zero matching rows
        // matters.
        if (tableName == null) {
            return false;
        }
        String rawQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = null;
        int count = 0;
        boolean result = false;
        cursor = db.rawQuery(rawQuery, new String[]{tableName});
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
            result = count > 0;
        }
        return result;
    }

    /**
     * @return boolean - if the database is open or not.
     */
    public boolean isDatabaseOpen() {
        if (database != null) {
            return database.isOpen();
        } else {
            return false;
        }
    }

    /**
     * Get a random blessing to display
     *
     * @return ArrayList blessing
     */
    public ArrayList<String> getRandomBlessing() {
        // Returns the verse number, book id, chapter, book name and decoded text, in that order.
        // It returns an empty list when the connection is null, when the table is missing or not
        // flagged as upgraded, or when every retry fails.
        ArrayList<String> stringList = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                Cursor blessCursor = null;
                Cursor cursor = null;
                try {
                    // The least-sent rows come first, and ties are broken at random. For example,
                    // with sent counts 0, 0 and 1, one of the two zero rows is picked.
                    blessCursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (blessCursor != null && blessCursor.moveToFirst()) {
                        // Passes the bless row's book, chapter and verse. getVerseCursor converts
                        // the book number into a libros _id.
                        cursor = getVerseCursor(blessCursor.getInt(1), blessCursor.getInt(2), blessCursor.getInt(3));
                        if (cursor != null && cursor.moveToFirst()) {
                            stringList.add(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
                            stringList.add(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                            stringList.add(cursor.getString(cursor.getColumnIndexOrThrow("capitulo")));
                            // libro holds the libros _id that getVerseCursor matched on, so the
                            // name is looked up by id, not by book number.
                            stringList.add(getBookNameById(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")))));
                            stringList.add(textHelper.decodeText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.language));
                            ContentValues contentValues = new ContentValues();
                            // Incrementing sent moves this row behind the rest, so the next call
                            // prefers another blessing.
                            contentValues.put("sent", blessCursor.getInt(4) + 1);
                            String id = String.valueOf(blessCursor.getInt(0));
                            String[] selectionArgs = {id};
                            try {
                                database.beginTransaction();
                                database.update("bless", contentValues, "id=?", selectionArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (blessCursor != null) {
                        blessCursor.close();
                    }
                } catch (IllegalArgumentException ife) {
                    ife.printStackTrace();
                }
                // Calls itself again while the shared AppState.retryCount stays under 10. The
                // counter is not reset here, so once ten failures have built up across calls, no
                // further retries happen.
                if (stringList.isEmpty() && ++AppState.retryCount < 10) {
                    stringList = getRandomBlessing();
                }
            } else {
                // Only a missing table triggers loadBlessTable, which does nothing once
                // "isUpgraded" is true. The list comes back empty on this call.
                if (!tableExists(database, "bless")) {
                    loadBlessTable();
                }
            }
        }
        return stringList;
    }

    /**
     * Returns the new state: true when the mark was set, false when it was cleared. The mark
     * argument is ignored when clearing.
     */
    public boolean setVerseMark(String verseId, int mark) {
        boolean marked;
        ContentValues args = new ContentValues();
        // Toggles the mark: a verse holding any non-zero mark is cleared, else it gets the new one.
        if (!isVerseMarked(verseId)) {
            args.put("mark", mark);
            marked = true;
        } else {
            args.put("mark", "0");
            marked = false;
        }
        String[] whereArgs = {verseId};
        try {
            database.beginTransaction();
            database.update("versiculos", args, "_id = ?", whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return marked;
    }

    public boolean isVerseMarked(String verseId) {
        String[] columns = {"mark"};
        String[] whereArgs = {verseId};
        Cursor c = database.query("versiculos", columns,
                "_id = ?", whereArgs, null,
                null, null);
        boolean marked = false;
        if (c != null && c.moveToFirst()) {
            // A missing row counts as not marked.
            marked = c.getInt(0) != 0;
        }
        if (c != null) {
            c.close();
        }
        return marked;
    }

    /**
     * Maps a book number to its libros _id and caches it under "meigentSilbers_" plus the number.
     * For example, the first getBookId(1) queries the table and stores the result, and later calls
     * read only the preference.
     */
    public int getBookId(int bookNumber) {
        int id = prefs.getInt("meigentSilbers_" + bookNumber, 0);
        // 0 means not cached. An id of 0, or a book with no row, is queried again on every call.
        if (id == 0) {
            if (database == null || !database.isOpen()) {
                // This open has no matching release here, so the connection stays open afterwards.
                // If it still cannot be opened, 0 is returned and nothing is cached.
                openDatabase();
            }
            if (database == null || !database.isOpen()) {
                return id;
            }
            String query = "SELECT _id FROM libros WHERE book_number = " + bookNumber;
            Cursor c = database.rawQuery(query, null);
            if (c != null && c.moveToFirst()) {
                id = c.getInt(0);
                prefs.edit().putInt("meigentSilbers_" + bookNumber, id).apply();
            }
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * The reverse of getBookId, cached under "bkaperEwigem_" plus the id, with the same rules for
     * 0 and for opening.
     */
    public int getBookNumber(int id) {
        int bookNumber = prefs.getInt("bkaperEwigem_" + id, 0);
        if (bookNumber == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database == null || !database.isOpen()) {
                return bookNumber;
            }
            String query = "SELECT book_number FROM libros WHERE _id = " + id;
            Cursor c = database.rawQuery(query, null);
            if (c != null && c.moveToFirst()) {
                bookNumber = c.getInt(0);
                prefs.edit().putInt("bkaperEwigem_" + id, bookNumber).apply();
            }
            if (c != null) {
                c.close();
            }
        }
        return bookNumber;
    }

    /**
     * Returns null when the verse has no note. If several rows match, only the first is used.
     */
    public String getNote(int bookNumber, int chapter, int verse) {
        String query = "SELECT _id,text,date FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor c = database.rawQuery(query, null);
        String note = null;
        if (c != null && c.moveToFirst()) {
            // text|date|_id
            note = c.getString(1) + "|" + c.getString(2) + "|" + c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        return note;
    }

    public void saveNote(int bookNumber, int chapter, int verse, String note) {
        // The date is stored as local time text in the form year-month-day hours:minutes:seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int id = getNoteId(bookNumber, chapter, verse);
        ContentValues args = new ContentValues();
        args.put("book_number", bookNumber);
        args.put("chapter", chapter);
        args.put("verse", verse);
        args.put("text", note);
        args.put("date", sdf.format(date));
        // getNoteId returns 0 when there is no note, so this call inserts a new row. Otherwise it
        // overwrites every column of the existing row, including the date.
        if (id == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, args);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", args, "_id = " + id, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns the first matching note _id, or 0 when there is none.
     */
    public int getNoteId(int bookNumber, int chapter, int verse) {
        String query = "SELECT _id FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor c = database.rawQuery(query, null);
        int id = 0;
        if (c != null && c.moveToFirst()) {
            id = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }
        return id;
    }

    /**
     * Takes the note _id, the same value getNote returns in its third field.
     */
    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Builds one row per note, ordered by note _id. Each row combines the verse's columns with the
     * note text under "notas" and the formatted date in parentheses under "date".
     */
    public Cursor getNotes() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = {"_id", "book_number", "chapter", "verse", "text", "date"};
        String orderBy = "_id";
        String text, date;
        int id, numero, capitulo, libro, bis, mark;
        int book, chapter, verse;
        Cursor noteCursor = database.query("notas", columns, null, null, null, null, orderBy);
        Cursor verseCursor = null;
        if (noteCursor != null) {
            noteCursor.moveToFirst();
            while (!noteCursor.isAfterLast()) {
                book = noteCursor.getInt(noteCursor.getColumnIndexOrThrow("book_number"));
                chapter = noteCursor.getInt(noteCursor.getColumnIndexOrThrow("chapter"));
                verse = noteCursor.getInt(noteCursor.getColumnIndexOrThrow("verse"));
                // The note stores a book number, which getVerseCursor converts to the libros _id
                // before matching the verse.
                verseCursor = getVerseCursor(book, chapter, verse);
                id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                numero = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                capitulo = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                libro = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                // The verse text is copied as stored, without decodeText, unlike in
                // getChapterVerses.
                text = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                verseCursor.close();
                date = "(" + textHelper.formatDate(noteCursor.getString(noteCursor.getColumnIndexOrThrow("date"))) + ")";
                matrixCursor.addRow(new Object[]{id, numero, capitulo, libro, text, bis, mark, noteCursor.getString(noteCursor.getColumnIndexOrThrow("text")), date});
                noteCursor.moveToNext();
            }
            noteCursor.close();
        }
        return matrixCursor;
    }

    /**
     * Looks up a verse by its own _id. The cursor is placed on the first row and must be closed by
     * the caller. It has no mark column.
     */
    public Cursor getVerse(int id) {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        String orderBy = null;
        Cursor cursor = database.query("versiculos", columns, "_id = " + id, null, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getVerseCursor(int book_number, int chapter, int verse) {
        // versiculos.libro holds the libros _id, so the book number is converted first.
        int book = getBookId(book_number);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String whereClause = "libro = " + book + " AND capitulo = " + chapter + " AND numero = " + verse;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = database.query("versiculos", columns, whereClause, null, groupBy, having, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Takes the libros _id directly. Grouping by capitulo gives one row per chapter, and SQLite
     * fills _id from one row of each group.
     */
    public Cursor getChapters(int book) {
        String[] columns = {"_id", "capitulo"};
        String whereClause = "libro = " + book;
        String groupBy = "capitulo";
        String having = null;
        String orderBy = null;
        Cursor cursor = database.query("versiculos", columns, whereClause, null, groupBy, having, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String getComment(int book, int chapter, int verse) {
        String comment = null;
        // Returns null when the comentarios table is absent. Otherwise it matches on the starting
        // chapter and verse of a comment and decodes the text.
        if (tableExists(database, "comentarios")) {
            String query = "SELECT text FROM comentarios WHERE book_number = " + book + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse;
            Cursor c = database.rawQuery(query, null);
            if (c != null && c.moveToFirst()) {
                comment = textHelper.decodeText(c.getString(0), AppState.language);
            }
            if (c != null) {
                c.close();
            }
        }
        return comment;
    }

    public String getSubheading(int book, int chapter, int verse) {
        // Creates the table when it is absent, so the query below never fails on a missing table.
        // An empty table simply yields null.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String query = "SELECT subheading FROM cabezales WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor c = database.rawQuery(query, null);
        String subhead = null;
        if (c != null && c.moveToFirst()) {
            subhead = textHelper.decodeText(c.getString(0), AppState.language);
        }
        if (c != null) {
            c.close();
        }
        return subhead;
    }

    /**
     * Copies every verse of the chapter into an in-memory cursor with the texto column already
     * decoded. The original cursor is closed before returning. book is a libros _id, and rows
     * follow the query order because no ORDER BY is given.
     */
    public Cursor getChapterVerses(int book, int chapter) {
        prefs = textHelper.getPrefs(context);
        MatrixCursor mc = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String whereClause = "libro = " + book + " AND capitulo = " + chapter;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = database.query("versiculos", columns, whereClause, null, groupBy, having, orderBy);
        String text;
        int id, numero, capitulo, libro, bis, mark;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                text = textHelper.decodeText(text, AppState.language);
                id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                mc.addRow(new Object[]{id, numero, capitulo, libro, text, bis, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return mc;
    }

    /**
     * Get the full name of the book by its position number
     *
     * @param bookNumber - e.g. 1
     * @return full name of book, e.g. Genesis
     */
    public String getBookName(int bookNumber) {
        // Cached under "onehmenMeines_" plus the book number. The name is decoded with the
        // language set at first fetch, and that cached text is returned even if AppState.language
        // changes later. A null result is not cached.
        String bookName = prefs.getString("onehmenMeines_" + bookNumber, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database == null || !database.isOpen()) {
                return bookName;
            }
            String queryBook = "SELECT nombre FROM libros WHERE book_number = " + bookNumber;
            Cursor cursor = database.rawQuery(queryBook, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookName = textHelper.decodeText(cursor.getString(0), AppState.language);
                prefs.edit().putString("onehmenMeines_" + bookNumber, bookName).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookName;
    }

    /**
     * The same as getBookName, but keyed by libros _id under "qjungereGebein_".
     */
    public String getBookNameById(int id) {
        String bookName = prefs.getString("qjungereGebein_" + id, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database == null || !database.isOpen()) {
                return bookName;
            }
            String query = "SELECT nombre FROM libros WHERE _id = " + id;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookName = textHelper.decodeText(cursor.getString(0), AppState.language);
                prefs.edit().putString("qjungereGebein_" + id, bookName).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookName;
    }

    public Cursor getBooksInRange(int from, int to) {
        String[] columns = {"_id", "nombre"};
        // BETWEEN is inclusive. For example, from 1 to 5 returns whichever of ids 1, 2, 3, 4 and 5
        // exist.
        String whereClause = "_id BETWEEN " + from + " AND " + to;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        if (database == null || !database.isOpen()) {
            // Returns null when no open connection can be obtained; otherwise the cursor is placed
            // on the first row.
            return null;
        }
        Cursor cursor = database.query("libros", columns, whereClause, null, groupBy, having, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public int getBookCount() {
        int bookCount = 0;
        // Does not open the connection and returns 0 when the field is null.
        if (database != null) {
            String countQuery = "SELECT count(DISTINCT _id) FROM libros";
            Cursor cursor = database.rawQuery(countQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookCount = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookCount;
    }

    public int getChapterCount(int bookNumber) {
        // Cached under "cdichdeBaustwe_" plus the argument, with 0 treated as not cached. The
        // argument is matched against versiculos.libro, the column that getVerseCursor fills with
        // a libros _id.
        int chapterCount = prefs.getInt("cdichdeBaustwe_" + bookNumber, 0);
        if (chapterCount == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database == null || !database.isOpen()) {
                return chapterCount;
            }
            String query = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookNumber;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                chapterCount = cursor.getInt(0);
                prefs.edit().putInt("cdichdeBaustwe_" + bookNumber, chapterCount).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return chapterCount;
    }

    public Cursor searchVerses(int bookid, int chapter, String phrase) {
        // The mask drops the alpha byte to leave RRGGBB for the HTML, written as six hex digits.
        String color = String.format("%06x", ContextCompat.getColor(context, R.color.highlightText) & 0x00ffffff);
        String bgcolor = String.format("%06x", ContextCompat.getColor(context, R.color.highlightBackground) & 0x00ffffff);
        String spanOpen = "<span style='background-color: #";
        String fontOpen = "'><font color='#";
        String matchClose = "'>$0</font></span>";
        MatrixCursor mc = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        int count = 0;
        String replacement, text;
        int id, verse, cno, book, bis, mark;
        String highlighted = null;
        // The search text comes from getChapterVerses, so matching runs on the decoded text.
        Cursor c = getChapterVerses(bookid, chapter);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                text = c.getString(c.getColumnIndexOrThrow("texto"));
                // $0 inserts the whole match, so the original letter case is kept. For example,
                // searching "herr" in "Der HERR" wraps "HERR" in the span and font tags.
                replacement = spanOpen + bgcolor + fontOpen + color + matchClose;
                // the phrase is matched literally, ignoring case
                highlighted = text.replaceAll("(?i)" + Pattern.quote(String.valueOf(phrase)), replacement);
                id = c.getInt(c.getColumnIndexOrThrow("_id"));
                verse = c.getInt(c.getColumnIndexOrThrow("numero"));
                cno = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                book = c.getInt(c.getColumnIndexOrThrow("libro"));
                bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                // The text only changes when at least one match was found, so only verses that
                // matched are kept.
                if (!highlighted.equals(text)) {
                    mc.addRow(new Object[]{id, verse, cno, book, highlighted, bis, mark});
                    count++;
                }
                c.moveToNext();
            }
            // With no matches, the empty cursor is closed and still returned.
            if (count == 0) mc.close();
        }
        return mc;
    }

    /**
     * The cursor is placed on the first row and must be closed by the caller.
     */
    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String orderBy = null;
        // Any non-zero mark counts, as in isVerseMarked.
        String selection = "mark != 0";
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Writes bis as "1" or "0" and returns the new state.
     */
    public boolean toggleBookmark(String verseId) {
        boolean marked;
        ContentValues args = new ContentValues();
        if (!isBookmarked(verseId)) {
            args.put("bis", "1");
            marked = true;
        } else {
            args.put("bis", "0");
            marked = false;
        }
        String[] whereArgs = {verseId};
        try {
            database.beginTransaction();
            database.update("versiculos", args, "_id = ?", whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return marked;
    }

    public boolean isBookmarked(String verseId) {
        String[] columns = {"bis"};
        String[] whereArgs = {verseId};
        Cursor c = database.query("versiculos", columns, "_id = ?", whereArgs, null, null, null);
        boolean bookmarked = false;
        String val;
        if (c != null && c.moveToFirst()) {
            val = c.getString(0);
            // Compares the column's text with "1"; a missing row counts as not bookmarked.
            bookmarked = val.equals("1");
        }
        if (c != null) {
            c.close();
        }
        return bookmarked;
    }

    /**
     * Selects the same rows that isBookmarked treats as set. The cursor is placed on the first row
     * and must be closed by the caller.
     */
    public Cursor getBookmarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String orderBy = null;
        String selection = "bis = 1";
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
}
