/*
 * Runs LibraryDatabase against a real SQLite database under Robolectric, resetting singletons
 * before each test. Tests mix public API calls with raw SQL on the same db handle, both to seed
 * rows and to read back effects. The versions table serves as a change log: synced adds a row
 * whose modified flag is 0, and VERSIONS lists the flags, so a test can see which calls mark a
 * change (1) or a deletion (2). The upgrade tests replace the database file with old-schema tables
 * and reopen it, expecting version 92. The last test goes through backup and the restore dialog.
 */
package com.valrovo.reader.engine.database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.ListView;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.TestSupport;
import com.valrovo.books.BooksActivity;
import com.valrovo.net.download.DownloadManager;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.engine.ReaderSettings;
import com.valrovo.reader.engine.engine.reader.*;
import com.valrovo.reader.engine.engine.search.SearchSchema;
import com.valrovo.reader.gui.logic.DateUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseTest {
    Context context;
    LibraryDatabase library;
    SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Reset before getInstance, because LibraryDatabase and DownloadManager are reached
        // through shared instances.
        TestSupport.resetSingletons();
        context = MainApplication.appContext;
        library = LibraryDatabase.getInstance(context);
        db = library.getDatabase();
    }

    /**
     * Only title, number and picture path vary. The category becomes "about " + title, which later
     * assertions use to tell books apart.
     */
    static BookEntry book(String title, int number, String pic) {
        return new BookEntry(title, "author", "1390", "", pic, number, 0, 0, 0, "about " + title, "2", "fa", 1);
    }

    // A version row makes recordChange/recordDeletion visible as its modified flag.
    void synced(int type, long id) {
        // Column order is table_type, id, version 1, modified 0, and the id reused as server_id.
        db.execSQL("insert into versions values (?, ?, 1, 0, ?)", new Object[]{type, id, id});
    }

    /**
     * Ordering by table type then id keeps the flag list stable. In books, the type 2 row comes
     * before the book's type 3 row.
     */
    static final String VERSIONS = "select modified from versions order by table_type, id";

    ArrayList<String> rows(String sql) {
        Cursor cursor = library.getDatabase().rawQuery(sql, null);
        ArrayList<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) rows.add(cursor.getString(0));
        cursor.close();
        return rows;
    }

    /**
     * Returns the first column of the first row as an int. It fails if the query returns no rows.
     */
    int one(String sql) {
        return Integer.parseInt(rows(sql).get(0));
    }

    @Test
    public void books() throws Exception {
        // This highlight names book_number 10 before that book exists. The later assertion shows
        // addBook re-links it to the new book's id.
        db.execSQL("insert into highlight (book_id, book_number, block_number, start_index, end_index) values (99, 10, 1, 0, 5)");
        File pic = new File(context.getFilesDir(), "cover");
        // Beta gets a cover file that exists, while Alpha points at a path that does not.
        pic.createNewFile();
        long a = library.addBook(book("Beta", 10, pic.getPath()));
        long b = library.addBook(book("Alpha", 11, "/missing"));
        assertEquals(a, one("select book_id from highlight"));
        synced(3, a);
        synced(2, 1);
        db.execSQL("insert into fav_books (book_id, fav_book) values (?, ?)", new Object[]{b, a});

        // The raw columns subject, subject_1 and subject_2 are read back as subject1, subject2 and
        // subject3, as the next assertion shows.
        db.execSQL("update books set subject = 4, subject_1 = 5, subject_2 = 6");
        BookEntry read = library.getBookById(a);
        read.readerInfoPage = 7;
        library.updateBook(read);
        BookEntry again = library.getBookByNumber("10");
        assertEquals(Arrays.asList("about Beta", 4, 5, 6, 7), Arrays.asList(again.category, again.subject1, again.subject2, again.subject3, again.readerInfoPage));
        // updateBook set the book's flag (type 3) to 1 and left the type 2 row at 0.
        assertEquals("[0, 1]", rows(VERSIONS).toString());

        db.execSQL("update versions set modified = 0");
        library.renameBook("10", "Gamma");
        // After the flags are reset, renameBook changes no flag.
        assertEquals("[0, 1]", rows(VERSIONS).toString());
        library.setFavorite("11", true);
        assertTrue(library.isFavorite("11") && !library.isFavorite("10"));
        assertEquals(b, library.getFavoriteBooks("title")[0].id);
        assertEquals("Alpha", library.getBooksByTitle()[0].title);
        assertEquals("Gamma", library.getAllBooks()[0].title);
        assertEquals(a, library.getBookIdByNumber("10"));
        assertEquals(0, library.getBookIdByNumber("11"));
        // loadOtherBooks excludes the given book, leaving only Alpha.
        ArrayList<BookEntry> others = BookEntry.loadOtherBooks(a, context);
        assertEquals(1, others.size());
        assertEquals("about Alpha", others.get(0).category);

        // Seeds a row for book 10 in every dependent table, plus download rows for both books, so
        // deleteBook's cleanup can be counted.
        db.execSQL("insert into " + LineInfoTable.TABLE_NAME + " (book_number) values (10)");
        db.execSQL("insert into " + SearchSchema.TABLE_NAME + " (book_number) values (10)");
        db.execSQL("insert into reader_pages (book_id) values (?)", new Object[]{a});
        db.execSQL("insert into downloads (type, item_id, book_id, _order, task_id, path) values (2, '10', '10', '1', 7, '/x'), (2, '11', '11', '1', 8, '/y')");
        assertEquals(1, library.deleteBook(a, 10, true));
        // Deleting the book marks both version rows with 2.
        assertEquals("[2, 2]", rows(VERSIONS).toString());
        // Line info, search, reader pages and favourites are emptied, the highlight row survives
        // (count 1), and only book 11's download remains.
        assertEquals("[0, 0, 0, 0, 1, 11]", rows("select count(*) from " + LineInfoTable.TABLE_NAME + " union all select count(*) from " + SearchSchema.TABLE_NAME
                + " union all select count(*) from reader_pages union all select count(*) from fav_books union all select count(*) from highlight union all select item_id from downloads").toString());
        // DownloadManager's own list agrees with the table: only item 11 is left.
        assertEquals(1, DownloadManager.getInstance().getDownloads().size());
        assertEquals("11", DownloadManager.getInstance().getDownloads().get(0).getItemId());
    }

    @Test
    public void dragAndInitUserOrder() {
        for (int i = 1; i <= 4; i++) synced(3, library.addBook(book("Book" + i, 20 + i, "")));
        // Book 4 gets a preset order, and initUserOrder must leave that order alone.
        db.execSQL("update books set user_order = 9 where _id = 4");
        BookEntry.initUserOrder();
        // Books 1-3 were given new orders and marked modified, while book 4 kept 9 and stayed 0.
        assertEquals("[1, 1, 1, 0]", rows(VERSIONS).toString());
        // Only book 4 has an order of 9 or less, so the orders initUserOrder assigned are all
        // above 9.
        assertEquals("[9]", rows("select user_order from books where user_order <= 9").toString());
        // Orders 39, 38, 37, 36 for ids 1-4, with every flag cleared before the drag.
        db.execSQL("update books set user_order = 40 - _id");
        db.execSQL("update versions set modified = 0");

        BooksActivity activity = Robolectric.buildActivity(BooksActivity.class).setup().get();
        // Idle the main looper so the fragment's list has its rows before children are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.books_container).getView();
        // The first book is dropped on the third row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        View target = list.getChildAt(2);
        long now = SystemClock.uptimeMillis();
        // Releases at the vertical middle of the third row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, target.getTop() + target.getHeight() / 2f, 0));
        // Book 1 takes the third row's order 37, books 2 and 3 move up to 39 and 38, and book 4
        // keeps 36.
        assertEquals("[37, 39, 38, 36]", rows("select user_order from books order by _id").toString());
        // Only the three books whose order changed are marked modified.
        assertEquals("[1, 1, 1, 0]", rows(VERSIONS).toString());
    }

    HighlightEntry add(int bookId, int block, int start, int end, int colorRes, String note) {
        // colorRes 0 means no colour, which marks a bookmark (start equals end). Otherwise the
        // resource colour is resolved.
        int color = colorRes == 0 ? 0 : context.getResources().getColor(colorRes);
        HighlightEntry h = new HighlightEntry(bookId, start, end, color, block, "text", "title", note, "page", "ref");
        // The returned row id is stored back on the entry so later update, find and delete calls
        // address that row.
        h.setId(library.addHighlight(h, true));
        return h;
    }

    @Test
    public void highlights() {
        library.addBook(book("Book", 30, ""));
        HighlightEntry h1 = add(1, 1, 0, 5, R.color.red, null);
        HighlightEntry h2 = add(1, 1, 10, 20, R.color.yellow, "a note");
        HighlightEntry mark = add(1, 2, 3, 3, 0, null);
        HighlightEntry h4 = add(1, 3, 0, 4, R.color.green, null);
        HighlightEntry other = add(2, 1, 0, 2, R.color.blue, null);
        // addHighlight fills book_number from the book with id 1, which is number 30.
        assertEquals(30, one("select book_number from highlight where _id = " + h1.getId()));

        // No group exists yet, so the first related id is 1. Once h1 and h4 carry parent 1, the
        // next one is 2.
        long group = library.getNextRelatedId();
        assertEquals(1, group);
        h1.setParentId(group);
        h1.setNote("group note");
        h4.setParentId(group);
        library.updateHighlight(h1, true);
        library.updateHighlight(h4, true);
        assertEquals(2, library.getNextRelatedId());
        ArrayList<HighlightEntry> related = library.getRelatedHighlights(group);
        // The group comes back in id order, and author and bookPath hold the constructor's last
        // two arguments, "page" and "ref".
        assertEquals(Arrays.asList(h1.getId(), h4.getId(), "page", "ref"), Arrays.asList(related.get(0).getId(), related.get(1).getId(), related.get(0).getAuthor(), related.get(0).getBookPath()));
        // h4 has no note of its own, yet hasNote is true once h1 in its group holds one.
        assertTrue(related.get(1).hasNote(context));
        // Block 1 of book 1 holds h1 and h2. The highlight named other belongs to book 2.
        assertEquals(2, library.getHighlightsInBlock(1, 1).length);

        // The zero-length mark at index 3 is not found for 4..9 with the flag false. It is found
        // for 0..3 with the flag true.
        assertNull(library.findHighlightAt(1, 2, 4, 9, false));
        assertEquals(mark.getId(), library.findHighlightAt(1, 2, 0, 3, true).getId());
        // A block holding only the mark yields null, not an empty array.
        assertNull(library.getHighlightsInBlock(1, 2));

        boolean[] more = new boolean[1];
        // From h1 forward the rest of its group (h4) is skipped.
        assertEquals(h2.getId(), library.findNextHighlight(1, 1, 0, group, more, false, 13).getId());
        assertFalse(more[0]);
        assertEquals(h1.getId(), library.findPreviousHighlight(1, 1, 10, 0, more, false, 13).getId());
        assertEquals(h2.getId(), library.findPreviousHighlight(1, 3, 0, 0, more, true, 13).getId());
        assertEquals(other.getId(), library.findEdgeHighlight(1, true, 13).getId());
        assertEquals(h4.getId(), library.findEdgeHighlight(2, false, 13).getId());
        assertNull(library.findEdgeHighlight(2, true, 13));

        assertEquals(2, library.deleteHighlight(h1, true));
        assertEquals(2, one("select count(*) from highlight"));
    }

    @Test
    public void filterModes() {
        int[] colours = {R.color.red, R.color.orange, R.color.yellow, R.color.blue, R.color.green};
        ArrayList<Long> plain = new ArrayList<>();
        ArrayList<Long> noted = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each block i holds a plain highlight at 0..5 and a noted one at 10..15 in
            // colours[i], so the plain one is always visited first.
            plain.add(add(1, i, 0, 5, colours[i], null).getId());
            noted.add(add(1, i, 10, 15, colours[i], "n").getId());
        }
        // A bookmark alone in block 9. Only mode 1 selects it.
        long mark = add(1, 9, 3, 3, 0, null).getId();
        // The modes' colour order: 3 red, 4 yellow, 5 orange, 6 blue, 7 green; notes are 5 more.
        int[] colourOfMode = {0, 2, 1, 3, 4};
        assertEquals(Arrays.asList(mark), walk(1));
        for (int m = 0; m < 5; m++) {
            int c = colourOfMode[m];
            assertEquals("mode " + (3 + m), Arrays.asList(plain.get(c), noted.get(c)), walk(3 + m));
            assertEquals("mode " + (8 + m), Arrays.asList(noted.get(c)), walk(8 + m));
        }
        // Mode 13 visits all ten highlights plus the mark, and mode 0 visits the ten highlights
        // without it.
        assertEquals(11, walk(13).size());
        assertEquals(10, walk(0).size());
        // With toc_checked_color holding "0" and "4", mode 2 returns only the red and green pairs,
        // in block order.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("toc_checked_color", new HashSet<>(Arrays.asList("0", "4"))).commit();
        assertEquals(Arrays.asList(plain.get(0), noted.get(0), plain.get(4), noted.get(4)), walk(2));
    }

    // Every highlight that findNextHighlight visits from the book's start in one mode.
    ArrayList<Long> walk(int mode) {
        ArrayList<Long> ids = new ArrayList<>();
        // The flag starts true so the first loop step has something to compare against.
        boolean[] more = {true};
        // Block -1 starts the search before the first block of book 1.
        HighlightEntry h = library.findNextHighlight(1, -1, 0, 0, more, false, mode);
        while (h != null) {
            ids.add(h.getId());
            // The more flag from the previous call must predict whether this call finds another
            // highlight.
            boolean expected = more[0];
            // Passes the last hit's block and start index as the new starting point.
            h = library.findNextHighlight(1, h.getBlockNumber(), h.getStartIndex(), 0, more, false, mode);
            assertEquals(expected, h != null);
        }
        return ids;
    }

    @Test
    public void searchesAndMessages() throws Exception {
        library.addLastSearch(" salat ");
        library.addLastSearch("salat al-layl");
        // " salat " and "salat" end up as one row, so four calls leave three rows.
        library.addLastSearch("salat");
        // The pause gives "sala" a later time than the entries before it.
        Thread.sleep(5);
        library.addLastSearch("sala");
        assertEquals(3, one("select count(*) from last_search"));
        Cursor cursor = library.getLastSearches(" salat");
        // The prefix " salat" returns only "salat al-layl", not the entry equal to the prefix.
        assertTrue(cursor.moveToFirst() && cursor.getString(1).equals("salat al-layl") && !cursor.moveToNext());
        cursor = library.getLastSearches("sal");
        // The newest match, "sala", comes first.
        assertTrue(cursor.moveToFirst() && cursor.getString(1).equals("sala"));
        // last_search_count "1" limits the result to one row.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_search_count", "1").commit();
        assertEquals(1, library.getLastSearches("a").getCount());

        db.execSQL("insert into messages (_id, date, readed, version) values (5, 30, 1, 2), (6, 10, 0, 4), (7, 20, null, 1)");
        // Both readed 0 and readed null count as unread.
        assertEquals(2, library.getUnreadMessageCount());
        // Pairs of (_id, version) ordered by date ascending: 10, 20, 30.
        assertArrayEquals(new int[]{6, 4, 7, 1, 5, 2}, library.getMessageVersions().stream().flatMapToInt(Arrays::stream).toArray());
    }

    @Test
    public void onCreateBuildsEveryTable() {
        assertEquals(92, db.getVersion());
        assertTrue(rows("select name from sqlite_master where type = 'table'").containsAll(Arrays.asList("line_info",
                LineInfoTable.TABLE_NAME, "reader_pages", ReferenceBookTable.TABLE_NAME, SearchSchema.TABLE_NAME, "downloads", "notes_fts")));
    }

    /** Replaces the database by one of an earlier schema version, built by the given statements. */
    SQLiteDatabase oldDatabase(String... statements) throws Exception {
        // Close first so the database file can be deleted. The reset makes the next getInstance
        // open and upgrade the replaced file.
        library.close();
        context.deleteDatabase("zohoorlibrary");
        TestSupport.resetSingletons();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("zohoorlibrary"), null);
        for (String sql : statements) {
            old.execSQL(sql);
        }
        return old;
    }

    @Test
    public void upgradeFrom55() throws Exception {
        // Only the tables and columns the upgrade path touches are created, in their old shapes.
        SQLiteDatabase old = oldDatabase("CREATE TABLE books(_id INTEGER PRIMARY KEY, book_number, title, author, lang, last_read_time)",
                "CREATE TABLE highlight(book_id, block_number, start_index)", "CREATE TABLE messages(_id)",
                "CREATE TABLE offline_list_books(subject, subject_1, subject_2, title, author, lang)",
                "CREATE TABLE offline_list_books_subject(parent_id)");
        old.setVersion(55);
        old.close();

        // Opening through getInstance runs the upgrade from 55 to 92.
        db = LibraryDatabase.getInstance(context).getDatabase();
        assertEquals(92, db.getVersion());
        assertTrue(rows("select name from sqlite_master where type = 'table'").containsAll(Arrays.asList("notes", "labels")));
    }

    @Test
    public void upgradeFrom73() throws Exception {
        SQLiteDatabase old = oldDatabase(
                "CREATE TABLE notes(_id INTEGER PRIMARY KEY, date, last_modified_date, title, body, _order, last_selected_date)",
                "CREATE TABLE labels(_id, parent_id, name, date, last_selected_date, _order)",
                "CREATE TABLE highlight(book_id, block_number, start_index)", "CREATE TABLE versions (table_type, id, version, modified, server_id)",
                "CREATE TABLE offline_list_books(_id)", "CREATE TABLE offline_list_books_subject(_id)", "CREATE TABLE messages(_id)",
                "CREATE TABLE books(last_read_time, user_order)",
                "insert into notes (title, body) values ('<b>\u0643\u0650\u062a\u0627\u0628</b>', 'line' || X'0A' || '\u0625\u0633\u0644\u0627\u0645')",
                "insert into versions values (5, 1, 1, 0, 9)");
        // Reader tables are created so the reference book table exists with a row. The upgrade
        // must drop it.
        ReaderSchema.createTables(old);
        old.execSQL("insert into " + ReferenceBookTable.TABLE_NAME + " (ref_book_title) values ('x')");
        old.setVersion(73);
        old.close();
        // A selected option of 2 before the upgrade reads back as 6 afterwards.
        ReaderSettings.getInstance(context).setSelectedOption(2);

        db = LibraryDatabase.getInstance(context).getDatabase();
        assertEquals(92, db.getVersion());
        assertEquals(6, ReaderSettings.getInstance(context).getSelectedOption());
        assertEquals(Arrays.asList("\u06a9\u062a\u0627\u0628|line \u0627\u0633\u0644\u0627\u0645"), rows("select title_normalized || '|' || body_normalized from notes"));
        // The full-text table finds the note by a word of its normalized body.
        assertEquals(1, one("select docid from notes_fts where notes_fts match '\u0627\u0633\u0644\u0627\u0645'"));
        // The upgrade sets the existing version row's modified flag from 0 to 1.
        assertEquals(1, one("select modified from versions"));
        ArrayList<String> tables = rows("select name from sqlite_master where type = 'table'");
        assertFalse(tables.contains(ReferenceBookTable.TABLE_NAME));
        assertTrue(tables.containsAll(Arrays.asList("downloads", "dic_tags", "settings", "dictionaries")));
    }

    @Test
    public void backupAndRestore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LibraryDatabase.showRestoreDialog(activity);
        // No backup has been made yet, so the restore dialog only reports that.
        assertEquals("No Backup file exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        library.addBook(book("Kept", 1, ""));
        LibraryDatabase.backupDatabase();
        // A second backup on the same day gets the "-1" suffix instead of overwriting the first.
        LibraryDatabase.backupDatabase();
        DateUtils.DateParts today = new DateUtils.DateParts(new Date());
        File folder = new File(Environment.getExternalStorageDirectory(), "valrovo-backups");
        String name = "valrovo-backup-" + today.year + "-" + today.month + "-" + today.day;
        assertTrue(new File(folder, name + ".db").exists() && new File(folder, name + "-1.db").exists());
        // Added after the backup, so the restore must remove it.
        library.addBook(book("Later", 2, ""));

        final boolean[] told = new boolean[1];
        // The observer sets the flag when the restore reports completion.
        library.addObserver((observable, data) -> told[0] = true);
        LibraryDatabase.showRestoreDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        list.performItemClick(null, 0, 0);
        // Polls for up to 500 × 10 ms while idling the main looper, so completion posted there can
        // run.
        for (int i = 0; i < 500 && !told[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(told[0] && !dialog.isShowing());
        assertEquals("[Kept]", rows("select title from books").toString());
    }
}
