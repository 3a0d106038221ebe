/*
 * Exercises the read side of BibleDatabase against the shipped bible.db: connection counting, book
 * lookups by _id and by book number, chapter and verse cursors, subheadings, comments and
 * highlighted search. Each test starts after app start has finished, and the @Before call leaves
 * one connection reference held. Expected values come from the small shipped data: three books,
 * book _id 1 (number 10) with two chapters, and Numbers as _id 3 and number 40.
 */
package app.bible.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elberfelder.bibel.util.BibleTextHelper;

import org.junit.Before;
import org.junit.Test;

/** Connection, books, reading, subheadings, comments and search on the shipped bible.db. */
public class ReadingTest extends StartedAppTest {
    /**
     * The column order of a verse cursor; the tests read texto at index 4, bis at 5 and mark at 6.
     */
    private static final String[] VERSE_COLUMNS = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

    @Before
    public void open() {
        db.openDatabase();
    }

    @Test
    public void connectionIsSharedByCountAndReopensAfterClose() {
        db.openDatabase();
        // After a second open and one release, one reference remains and the connection stays
        // open; the next release drops the count to zero and closes it.
        db.releaseDatabase();
        assertTrue(db.isDatabaseOpen());
        db.releaseDatabase();
        assertFalse(db.isDatabaseOpen());

        db.openDatabase();
        // close ends the connection opened just before it; openDatabase then reopens it, and
        // queries work again.
        db.close();
        assertFalse(db.isDatabaseOpen());
        db.openDatabase();
        assertTrue(db.isDatabaseOpen());
        assertEquals(3, db.getBookCount());

        // tableExists takes the helper's own SQLiteDatabase and answers false for an unknown or
        // null name instead of throwing.
        SQLiteDatabase helperDb = db.getReadableDatabase();
        assertTrue(db.tableExists(helperDb, "libros"));
        assertFalse(db.tableExists(helperDb, "missing"));
        assertFalse(db.tableExists(helperDb, null));
    }

    @Test
    public void booksByIdAndByNumber() {
        // The range 2 to 3 includes both ends, giving two rows, and the cursor comes back already
        // on its first row, Exodus.
        Cursor range = db.getBooksInRange(2, 3);
        assertEquals(2, range.getCount());
        assertEquals("Exodus", range.getString(1));
        range.close();
        assertEquals("Exodus", db.getBookName(20));
        // Looking a name up by number also stores it in preferences under onehmenMeines_ followed
        // by that number.
        assertEquals("Exodus", BibleTextHelper.INSTANCE.getPrefs(app).getString("onehmenMeines_20", null));
        assertEquals("Numbers", db.getBookNameById(3));
        // getBookId and getBookNumber map between the two keys in both directions: number 40 is
        // _id 3.
        assertEquals(3, db.getBookId(40));
        assertEquals(40, db.getBookNumber(3));
        // Chapters are selected by the book's _id.
        assertEquals(2, db.getChapterCount(1));
        Cursor chapters = db.getChapters(1);
        assertEquals(2, chapters.getCount());
        assertEquals(1, chapters.getInt(1));
        chapters.close();

        // Unknown keys give null for names and 0 for ids, numbers and counts, never an exception.
        assertNull(db.getBookName(99));
        assertNull(db.getBookNameById(99));
        assertEquals(0, db.getBookId(99));
        assertEquals(0, db.getBookNumber(99));
        assertEquals(0, db.getChapterCount(99));
    }

    @Test
    public void readsChapterAndSingleVerses() {
        Cursor chapter = db.getChapterVerses(1, 1);
        assertArrayEquals(VERSE_COLUMNS, chapter.getColumnNames());
        assertEquals(3, chapter.getCount());
        // Verses come back in numero order, 1 to 3, so the loop's counter matches column 1.
        for (int verse = 1; chapter.moveToNext(); verse++) {
            assertEquals(verse, chapter.getInt(1));
        }
        chapter.moveToFirst();
        assertEquals("In the beginning God created the heaven and the earth.", chapter.getString(4));
        assertEquals(1, chapter.getInt(2));
        assertEquals(1, chapter.getInt(3));
        // bis and mark hold 0 for this verse in the shipped data.
        assertEquals(0, chapter.getInt(5));
        assertEquals(0, chapter.getInt(6));
        chapter.close();

        // getVerse takes the verse's _id; _id 3 is the third verse of the first chapter.
        Cursor verse = db.getVerse(3);
        assertEquals("And God said, Let there be light: and there was light.", verse.getString(4));
        verse.close();
        // Numbers is book number 40 and _id 3.
        Cursor byNumber = db.getVerseCursor(40, 6, 25);
        // The cursor is already on its row. Verse 6:25 has _id 9, and its libro column holds the
        // book's _id 3, not its number 40.
        assertEquals(9, byNumber.getInt(0));
        assertEquals(3, byNumber.getInt(3));
        byNumber.close();
    }

    @Test
    public void subheadingsAndComments() {
        // Subheadings and comments are keyed by book number, chapter and verse, and a verse
        // without one gives null.
        assertEquals("The Creation", db.getSubheading(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 2));
        assertEquals("God is before all things.", db.getComment(10, 1, 1));
        assertNull(db.getComment(10, 1, 2));
    }

    @Test
    public void searchHighlightsLiteralPhraseIgnoringCase() {
        // Matching ignores case but treats the query literally, dot included. "LIGHT." therefore
        // finds only verse 3, whose "light:" earlier in the text does not match. The hit is
        // wrapped in highlight markup and keeps the verse's own case.
        Cursor hits = db.searchVerses(1, 1, "LIGHT.");
        assertEquals(1, hits.getCount());
        hits.moveToFirst();
        assertEquals(3, hits.getInt(1));
        assertEquals("And God said, Let there be light: and there was "
                + "<span style='background-color: #ffeb3b'><font color='#000000'>light.</font></span>", hits.getString(4));
        hits.close();

        // "the earth" occurs in verses 1 and 2, and hits come in verse order, so the last row is
        // verse 2.
        hits = db.searchVerses(1, 1, "the earth");
        assertEquals(2, hits.getCount());
        hits.moveToLast();
        assertEquals(2, hits.getInt(1));
        hits.close();

        // No match gives an empty cursor, not null.
        assertEquals(0, db.searchVerses(1, 1, "famine").getCount());
    }
}
