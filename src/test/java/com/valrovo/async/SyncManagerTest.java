/*
 * Robolectric tests of SyncManager against a StubServer rooted in a temporary folder. Each test
 * starts from cleared singletons, writes rows with raw SQL, and calls sync(), which requests table
 * syncs and pumps the SyncManager executor and the main looper until queued work settles. The main
 * test plays two devices in turn by swapping the database folder and preferences. It checks that
 * rows, edits and deletions cross over through the server, including rows that point to others:
 * favourite links, highlights and child labels. The other tests cover signed-out changes, a server
 * error, logout, own-client inserts and the status bar.
 */
package com.valrovo.async;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.TestSupport;
import com.valrovo.books.BooksActivity;
import com.valrovo.reader.engine.database.LibraryDatabase;
import com.valrovo.stub.StubServer;
import com.valrovo.sync.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private Context ctx;
    /**
     * Holds the preferences of whichever device is not active. It starts empty, so the second
     * device begins with no preferences.
     */
    private Map<String, ?> otherPrefs = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared first so nothing from an earlier test's application or data
        // folder is reused.
        TestSupport.resetSingletons();
        server = StubServer.start(folder.getRoot());
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // SyncManager is reset before the server it talks to is stopped.
        SyncManager.getInstance().reset();
        server.stop();
    }

    private static SQLiteDatabase db() {
        return LibraryDatabase.getDefaultInstance().getDatabase();
    }

    private static String query(String sql) {
        return DatabaseUtils.stringForQuery(db(), sql, null);
    }

    /**
     * The id comes from last_insert_rowid on the same database, so callers can point later rows at
     * the one just inserted.
     */
    private static long insert(String sql, Object... args) {
        db().execSQL(sql, args);
        return DatabaseUtils.longForQuery(db(), "select last_insert_rowid()", null);
    }

    /**
     * Called with no table names, sync() only drains work that is already queued.
     */
    private static void sync(String... tables) throws Exception {
        for (String table : tables) {
            SyncManager.getInstance().requestSync(table);
        }
        // Runs what is queued, and what the answers queue in turn (more label runs, the links).
        for (int i = 0; i < 6; i++) {
            // Each round submits an empty task and waits for it while idling the main looper, so
            // answers posted to the main thread are handled. Six rounds leave room for chains of
            // follow-up work.
            Future<?> done = SyncManager.getInstance().executor.submit(() -> { });
            TestSupport.idleUntil(done::isDone);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Puts this device's database and preferences aside and takes the other device's. */
    private void switchDevice() throws Exception {
        // The database is closed before its folder is renamed, so no open connection points into
        // moved files.
        LibraryDatabase.getDefaultInstance().close();
        File dbs = ctx.getDatabasePath("zohoorlibrary").getParentFile();
        File other = new File(dbs.getParentFile(), "other-device");
        File tmp = new File(dbs.getParentFile(), "tmp");
        other.mkdirs();
        // Three renames swap the folders: the current databases go to tmp, the other device's
        // folder takes their place, and tmp becomes the other device's folder. On the first swap
        // the other folder is empty, so the second device starts without a database.
        assertTrue(dbs.renameTo(tmp) && other.renameTo(dbs) && tmp.renameTo(other));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> mine = new HashMap<>(prefs.getAll());
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, ?> e : otherPrefs.entrySet()) {
            // Integer and Boolean values are restored with their own type; every other value goes
            // through the String branch.
            if (e.getValue() instanceof Integer) editor.putInt(e.getKey(), (Integer) e.getValue());
            else if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
            else editor.putString(e.getKey(), (String) e.getValue());
        }
        editor.commit();
        otherPrefs = mine;
        // Singletons are cleared so LibraryDatabase and the rest open again against the swapped
        // files and preferences.
        TestSupport.resetSingletons();
    }

    @Test
    public void twoDevicesExchangeRowsEditsAndDeletions() throws Exception {
        // Both devices save the same uuid, so they share one account's data on the server.
        UserSession.saveUuid(ctx, "user-1");
        long book = insert("insert into books (title, book_number) values ('Book 11', 11)");
        long fav = insert("insert into books (title, book_number) values ('Book 12', 12)");
        long favLink = insert("insert into fav_books (book_id, fav_book) values (?, ?)", book, fav);
        long highlight = insert("insert into highlight (book_id, book_number, start_index, end_index, note) values (?, 11, 1, 5, 'hl')", book);
        long note = insert("insert into notes (title, body) values ('Note', 'Body')");
        long parent = insert("insert into labels (parent_id, name) values (0, 'Parent')");
        long child = insert("insert into labels (parent_id, name) values (?, 'Child')", parent);
        insert("insert into notes_labels (label_id, note_id) values (?, ?)", child, note);
        LibraryDatabase.getDefaultInstance().addLastSearch("query");
        SyncManager.getInstance().syncAll();
        sync();
        // Renamed later, so the other device gets the child label before its parent.
        db().execSQL("update labels set name = 'Parent 2' where _id = ?", new Object[]{parent});
        // Table types as used in these tests: 0 highlight, 1 notes, 2 fav_books, 3 books, 4
        // last_search, 5 labels. The raw SQL update is followed by recordChange by hand.
        SyncManager.recordChange(ctx, 5, (int) parent);
        sync(LabelSync.class.getName());

        switchDevice();
        UserSession.saveUuid(ctx, "user-1");
        insert("insert into books (title, book_number) values ('Book 99', 99)");
        // A highlight before its book is fetched again once the book is there.
        sync(HighlightSync.class.getName());
        // The highlight's book 11 is not on this device yet, so no highlight is stored.
        assertEquals("0", query("select count(*) from highlight"));
        SyncManager.getInstance().syncAll();
        sync();
        // Links are checked through book numbers and titles rather than _id, since Book 99 already
        // took an id on this device and ids can differ.
        assertEquals("Book 12", query("select b2.title from fav_books f join books b1 on f.book_id = b1._id join books b2 on f.fav_book = b2._id where b1.book_number = 11"));
        assertEquals("hl", query("select h.note from highlight h join books b on h.book_id = b._id where b.book_number = 11"));
        assertEquals("Parent 2", query("select p.name from labels c join labels p on c.parent_id = p._id where c.name = 'Child'"));
        assertEquals("Child Note", query("select l.name || ' ' || n.title from notes_labels x join labels l on x.label_id = l._id join notes n on x.note_id = n._id"));
        assertEquals("query", query("select query from last_search"));
        LibraryDatabase.getDefaultInstance().renameBook("11", "Renamed");
        // The deletion is recorded before the row is removed, while its _id can still be read.
        SyncManager.recordDeletion(ctx, 4, Integer.parseInt(query("select _id from last_search")));
        db().execSQL("delete from last_search");
        sync(SearchSync.class.getName());

        switchDevice();
        SyncManager.getInstance().syncAll();
        sync();
        assertEquals("Renamed", query("select title from books where book_number = 11"));
        assertEquals("Book 99", query("select title from books where book_number = 99"));
        assertEquals("0", query("select count(*) from last_search"));
        // Back on the first device, the highlight and favLink ids from the start of the test are
        // valid again, because these are the rows they were inserted as.
        db().execSQL("update highlight set note = 'hl 2' where _id = ?", new Object[]{highlight});
        SyncManager.recordChange(ctx, 0, (int) highlight);
        SyncManager.recordDeletion(ctx, 2, (int) favLink);
        db().execSQL("delete from fav_books");
        sync(HighlightSync.class.getName(), FavBookSync.class.getName());

        switchDevice();
        sync(HighlightSync.class.getName(), FavBookSync.class.getName());
        assertEquals("hl 2", query("select note from highlight"));
        assertEquals("0", query("select count(*) from fav_books"));
        assertEquals("0", query("select count(*) from versions where modified != 0"));
    }

    @Test
    public void changeWhileSignedOutIsNotSent() throws Exception {
        // A change made while signed out is expected to leave no version row; after signing in, a
        // SearchSync alone yields one type-4 row.
        LibraryDatabase.getDefaultInstance().addLastSearch("query");
        sync();
        assertEquals("0", query("select count(*) from versions"));
        UserSession.saveUuid(ctx, "user-1");
        sync(SearchSync.class.getName());
        assertEquals("1", query("select count(*) from versions where table_type = 4"));
    }

    @Test
    public void serverErrorReachesTheListener() throws Exception {
        UserSession.saveUuid(ctx, "user-1");
        // The stored version for table 4 is forced to 999, and the test expects the server's error
        // text as the latest toast and no version rows.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("version_table_4", 999).commit();
        LibraryDatabase.getDefaultInstance().addLastSearch("query");
        sync();
        assertEquals("Unknown sync version 999", ShadowToast.getTextOfLatestToast());
        assertEquals("0", query("select count(*) from versions"));
    }

    @Test
    public void logoutClearsTheSyncedRowsAndSigningInAgainBringsThemBack() throws Exception {
        UserSession.saveUuid(ctx, "user-1");
        insert("insert into notes (title, body) values ('Note', 'Body')");
        sync(NoteSync.class.getName());
        // Logout is expected to drop the synced notes, the version rows and the per-table version
        // preference. Signing in again then fetches the note back from the server.
        new UserSession(ctx).logout();
        assertEquals("0", query("select count(*) from notes"));
        assertEquals("0", query("select count(*) from versions"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).contains("version_table_1"));
        UserSession.saveUuid(ctx, "user-1");
        sync(NoteSync.class.getName());
        assertEquals("Note", query("select title from notes"));
    }

    @Test
    public void rowsOfThisClientAreNotInsertedAgain() {
        int self = SyncManager.getClientId(ctx);
        // The device's own client id is skipped, while any other id, here self + 1, is inserted.
        assertTrue(SyncManager.shouldSkipInsert(self, "1", 1, 1, 1, "notes"));
        assertFalse(SyncManager.shouldSkipInsert(self + 1, "1", 1, 1, 1, "notes"));
    }

    @Test
    public void startSyncsEveryTableAndTheStatusBarSlidesInAndOut() throws Exception {
        UserSession.saveUuid(ctx, "user-1");
        insert("insert into books (title, book_number) values ('Book 11', 11)");
        // Setting up BooksActivity is expected to sync every table. The status text is expected to
        // end on notes_labels.
        BooksActivity activity = Robolectric.buildActivity(BooksActivity.class).setup().get();
        sync();
        assertEquals("1", query("select count(*) from versions where table_type = 3"));
        assertEquals("Syncing notes_labels", ((TextView) activity.findViewById(R.id.sync_text)).getText().toString());
        View bar = activity.findViewById(R.id.sync_bar);
        // After 500 ms the bar is expected at translation 0. After 4 more seconds it is expected
        // to be off the left edge by the full screen width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, bar.getTranslationX(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(-ctx.getResources().getDisplayMetrics().widthPixels, bar.getTranslationX(), 0f);
    }
}
