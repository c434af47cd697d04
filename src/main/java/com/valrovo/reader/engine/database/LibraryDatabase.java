/*
 * Keeps one shared SQLite connection to the app's library database and does all reading and
 * writing of books, highlights, recent searches, messages and the catalog tables. Each accessor
 * first calls ensureOpen, which reopens the cached connection whenever it is null or closed. Most
 * writers are synchronized on the singleton, tell registered observers about book changes through
 * the inner ChangeNotifier, and then record the change or ask SyncManager to run the matching sync
 * job. onCreate builds the full current schema in one pass, while onUpgrade replays numbered
 * migration steps from the stored version. Static helpers copy the database file to a backup
 * folder on external storage and write a chosen backup back over it.
 */
package com.valrovo.reader.engine.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.async.BookSync;
import com.valrovo.async.FavBookSync;
import com.valrovo.async.HighlightSync;
import com.valrovo.async.SearchSync;
import com.valrovo.async.SyncManager;
import com.valrovo.net.download.DownloadItem;
import com.valrovo.net.download.DownloadManager;
import com.valrovo.note.NoteRecord;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.engine.ReaderSettings;
import com.valrovo.reader.engine.engine.reader.LineInfoTable;
import com.valrovo.reader.engine.engine.reader.ReaderSchema;
import com.valrovo.reader.engine.engine.reader.ReferenceBookTable;
import com.valrovo.reader.engine.engine.search.SearchSchema;
import com.valrovo.reader.engine.book.FileUtils;
import com.valrovo.reader.engine.text.TextNormalizer;
import com.valrovo.reader.gui.logic.BookCache;
import com.valrovo.reader.gui.logic.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.jsoup.Jsoup;

/**
 * The constructor is private, so instances only come from getInstance or getDefaultInstance. Both
 * fill the same static field, so the whole process shares one helper, one Context and one set of
 * observers.
 */
public final class LibraryDatabase extends SQLiteOpenHelper {
    /**
     * This is set once by whichever factory runs first. The Context given to later getInstance
     * calls is ignored.
     */
    private static LibraryDatabase instance;
    private Context context;
    /**
     * The Observable that book writers use to notify listeners. It passes the affected BookEntry,
     * or null when the change is general.
     */
    private ChangeNotifier changeNotifier;
    /**
     * This is the cached connection. It is only read after ensureOpen has reopened it, so it can
     * be closed elsewhere without breaking later calls.
     */
    private SQLiteDatabase database;

    private LibraryDatabase(Context context) {
        // The last argument is the schema version. When the stored version is lower,
        // SQLiteOpenHelper calls onUpgrade(old, 92) on first open. A new migration step in
        // onUpgrade needs this number raised to its threshold, or the step never runs on existing
        // installs. A null cursor factory selects the default cursors.
        super(context, "zohoorlibrary", null, 92);
        this.context = context;
        this.changeNotifier = new ChangeNotifier();
    }

    // Returns the book id listed just before the given one, or -1.
    private static int findPreviousBookId(Cursor cursor, long bookId) {
        // The scan reads column 0 of each row in cursor order and keeps the id seen just before.
        // For rows 7, 3, 9: asking for 9 gives 3, asking for 7 gives -1 because nothing came
        // before it, and an id that is absent also gives -1. The caller owns and closes the
        // cursor.
        if (!cursor.moveToFirst()) {
            return -1;
        }
        int previousId = -1;
        do {
            int id = cursor.getInt(0);
            // id is an int widened to long for the comparison, so book ids must fit in an int
            // column read.
            if (id == bookId) {
                return previousId;
            }
            previousId = id;
        } while (cursor.moveToNext());
        return -1;
    }

    /**
     * Both the static synchronized modifier and the inner block lock LibraryDatabase.class, so the
     * null check and construction happen once even with concurrent first calls.
     */
    public static synchronized LibraryDatabase getInstance(Context context) {
        LibraryDatabase libraryDatabase;
        synchronized (LibraryDatabase.class) {
            if (instance == null) {
                instance = new LibraryDatabase(context);
            }
            libraryDatabase = instance;
        }
        return libraryDatabase;
    }

    /**
     * The dialog lists the bare file names found in the backup folder. When the folder is missing
     * or empty, it shows a plain message instead. The chosen name is handled by
     * RestoreChoiceListener, which gets the name array, the activity, the folder path and a
     * Handler. new Handler() binds to the calling thread's Looper, so this must run on a thread
     * that has one, such as the UI thread.
     */
    public static void showRestoreDialog(final Activity context) {
        final String backupDir = Environment.getExternalStorageDirectory() + "/valrovo-backups";
        MaterialDialog.Builder builder;
        if ((new File(backupDir).exists()) && new File(backupDir).list().length != 0) {
            final String[] list = new File(backupDir).list();
            Handler handler = new Handler();
            builder = new MaterialDialog.Builder(context).items(list).itemsCallback(new RestoreChoiceListener(list, context, backupDir, handler));
        } else {
            builder = new MaterialDialog.Builder(context).content("No Backup file exists");
        }
        builder.show();
    }

    /**
     * Copies the given file byte for byte over the path that getDatabasePath returns for this
     * database, 1 KB at a time. The target is truncated and rewritten in place. No schema check is
     * done, so the copied file's stored version decides whether onUpgrade runs on the next fresh
     * open.
     */
    public static void replaceDatabaseWith(File file) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        OutputStream fileOutputStream = new FileOutputStream(MainApplication.appContext.getDatabasePath("zohoorlibrary"));
        byte[] bArr = new byte[1024];
        while (true) {
            int read = fileInputStream.read(bArr);
            // read returns -1 at end of stream, and that ends the loop. Each pass writes exactly
            // the bytes just read, so a short final chunk is copied without padding.
            if (read <= 0) {
                break;
            }
            fileOutputStream.write(bArr, 0, read);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        fileInputStream.close();
    }

    // Returns the book id listed just after the given one, or -1.
    private static int findNextBookId(Cursor cursor, long bookId) {
        // For rows 7, 3, 9: asking for 3 returns 9, and asking for 9 returns -1 because moveToNext
        // fails on the last row. An id that never appears falls through to -1.
        if (!cursor.moveToFirst()) {
            return -1;
        }
        do {
            if (cursor.getInt(0) == bookId) {
                return cursor.moveToNext() ? cursor.getInt(0) : -1;
            }
        } while (cursor.moveToNext());
        return -1;
    }

    // Builds the extra where-clause that limits highlights to the chosen kind and color.
    private String buildHighlightFilter(int mode) {
        // Every non-empty result starts with " and", so callers append it straight after an
        // existing where clause. Modes: 1 keeps zero-length entries (start equals end); 0 and 2
        // keep ranged entries limited to the colors ticked in preferences; 3 to 7 keep ranged
        // entries of one color; 8 to 12 keep entries with a note and one color. Any other mode
        // returns "" and adds no restriction.
        String filter = "";
        if (mode == 1) {
            filter = " and start_index = end_index";
        } else if (mode == 2 || mode == 0) {
            // The preference holds the strings "0" to "4", which map to the red, orange, yellow,
            // blue and green resources. For the set {"0","3"}, the result is " and start_index !=
            // end_index and (color = <red> OR color = <blue>) " with the resolved color ints.
            Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(this.context).getStringSet("toc_checked_color", new HashSet());
            ArrayList arrayList = new ArrayList();
            if (stringSet.contains("0")) {
                arrayList.add("color = " + this.context.getResources().getColor(R.color.red));
            }
            if (stringSet.contains("1")) {
                arrayList.add("color = " + this.context.getResources().getColor(R.color.orange));
            }
            if (stringSet.contains("2")) {
                arrayList.add("color = " + this.context.getResources().getColor(R.color.yellow));
            }
            if (stringSet.contains("3")) {
                arrayList.add("color = " + this.context.getResources().getColor(R.color.blue));
            }
            if (stringSet.contains("4")) {
                arrayList.add("color = " + this.context.getResources().getColor(R.color.green));
            }
            // An empty or missing set does not hide everything. It falls back to all ranged
            // entries of any color.
            if (arrayList.size() > 0) {
                filter = " and start_index != end_index and (" + TextUtils.join(" OR ", arrayList) + ") ";
            } else {
                filter = " and start_index != end_index";
            }
        } else if (mode == 3 || mode == 5 || mode == 4 || mode == 6 || mode == 7) {
            // Single-color modes map 3 to red, 4 to yellow, 5 to orange, 6 to blue and any other
            // value in the branch (7) to green. Colors are compared as the exact int read from
            // resources, so they only match rows whose color column holds that same resolved
            // value.
            filter = " and start_index != end_index and color = " + ((mode == 3 ? this.context.getResources().getColor(R.color.red) : mode == 5 ? this.context.getResources().getColor(R.color.orange) : mode == 4 ? this.context.getResources().getColor(R.color.yellow) : mode == 6 ? this.context.getResources().getColor(R.color.blue) : this.context.getResources().getColor(R.color.green)));
        } else {
            System.out.println("");
            // The note-and-color modes map 8 to red, 9 to yellow, 10 to orange, 11 to blue and 12
            // to green. A note that is NULL or the empty string excludes the row.
            if (mode == 8 || mode == 10 || mode == 9 || mode == 11 || mode == 12) {
                filter = " and note IS NOT NULL and note !='' and color = " + String.valueOf(mode == 8 ? this.context.getResources().getColor(R.color.red) : mode == 10 ? this.context.getResources().getColor(R.color.orange) : mode == 9 ? this.context.getResources().getColor(R.color.yellow) : mode == 11 ? this.context.getResources().getColor(R.color.blue) : this.context.getResources().getColor(R.color.green));
            }
        }
        return filter;
    }

    /**
     * Same singleton as getInstance, but it uses the application context when it is the first
     * caller. It is the form used from places with no Context at hand.
     */
    public static synchronized LibraryDatabase getDefaultInstance() {
        LibraryDatabase libraryDatabase;
        synchronized (LibraryDatabase.class) {
            if (instance == null) {
                instance = new LibraryDatabase(MainApplication.appContext);
            }
            libraryDatabase = instance;
        }
        return libraryDatabase;
    }

    /**
     * Copies the live database file into the external backup folder under a name built from
     * today's year, month and day. When that name is taken, a counter suffix is tried until a free
     * one is found. For example, if base.db and base-1.db exist, the loop moves from base to
     * base-1 to base-2 and writes base-2.db.
     */
    public static void backupDatabase() throws IOException {
        File file = MainApplication.appContext.getDatabasePath("zohoorlibrary");
        DateUtils.DateParts dateParts = new DateUtils.DateParts(new Date());
        String baseName = "valrovo-backup-" + dateParts.year + "-" + dateParts.month + "-" + dateParts.day;
        String backupDir = Environment.getExternalStorageDirectory() + "/valrovo-backups";
        // The result of mkdirs is not checked. An existing folder is fine, and a failure only
        // shows up when the copy fails.
        new File(backupDir).mkdirs();
        int i = 1;
        String name = baseName;
        // pick a file name that is not taken yet
        while (new File(backupDir, name + ".db").exists()) {
            name = baseName + "-" + i;
            i++;
        }
        FileUtils.copyFile(file, new File(backupDir, name + ".db"));
    }

    /**
     * Called at the start of nearly every accessor. The first getWritableDatabase call is where
     * SQLiteOpenHelper runs onCreate or onUpgrade. The method is not synchronized itself and
     * relies on its synchronized callers.
     */
    private void ensureOpen() {
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase == null || !sQLiteDatabase.isOpen()) {
            this.database = getWritableDatabase();
        }
    }

    /**
     * The order of steps matters. The books row goes first and observers are told with no
     * argument. Next, every fav_books link that has the book on either side is recorded for
     * deletion sync and then removed. Then the book's own deletion is recorded and syncs are
     * requested. Reader data keyed by bookId, and search and line data keyed by bookNumber, are
     * purged, and queued downloads with that number are dropped. The caller must pass a matching
     * id and number pair. Returns the count of books rows deleted, 0 when none matched.
     */
    public final synchronized long deleteBook(long bookId, int bookNumber, boolean syncBooks) {
        ensureOpen();
        long delete = this.database.delete("books", "_id = ?", new String[]{String.valueOf(bookId)});
        this.changeNotifier.setChanged();
        this.changeNotifier.notifyObservers();
        // getDefaultInstance is this same singleton, so this is the connection already opened by
        // ensureOpen.
        SQLiteDatabase sQLiteDatabase = getDefaultInstance().getDatabase();
        Cursor rawQuery = sQLiteDatabase.rawQuery("select _id from fav_books where book_id = " + bookId + " or fav_book = " + bookId, null);
        if (rawQuery.moveToFirst()) {
            do {
                // Each fav_books id is recorded before the delete below, because the ids can no
                // longer be read once the rows are gone.
                SyncManager.recordDeletion(MainApplication.appContext, 2, rawQuery.getInt(0));
                rawQuery.getString(0);
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        sQLiteDatabase.execSQL("delete from fav_books where book_id = " + bookId + " or fav_book = " + bookId);
        SyncManager.getInstance().requestSync(FavBookSync.class.getName());
        // The books row id is recorded even when syncBooks is false. The flag only controls
        // whether a book sync job is requested now.
        SyncManager.recordDeletion(this.context, 3, (int) bookId);
        if (syncBooks) {
            SyncManager.getInstance().requestSync(BookSync.class.getName());
        }
        ReaderSchema.deleteBook(bookId);
        SearchSchema.deleteBook(bookNumber);
        LineInfoTable.deleteBook(bookNumber);
        // Only downloads of type 2 are compared. Their item id is parsed as an int, so a
        // non-numeric id there throws NumberFormatException out of this method. Matches leave both
        // the manager and the list being iterated, through iterator.remove.
        Iterator<DownloadItem> iterator = DownloadManager.getInstance().getDownloads().iterator();
        while (iterator.hasNext()) {
            DownloadItem downloadItem = iterator.next();
            if (downloadItem.type == 2 && bookNumber == Integer.parseInt(downloadItem.getItemId())) {
                DownloadManager.getInstance().removeDownload(downloadItem);
                iterator.remove();
            }
        }
        return delete;
    }

    public final synchronized long addBook(BookEntry bookEntry) {
        // The public default treats the add as user-initiated, so a book sync is requested.
        return addBook(bookEntry, false);
    }

    /**
     * When fromSync is true, the book sync request is skipped, for callers that already come from
     * sync.
     */
    public final synchronized long addBook(BookEntry bookEntry, boolean fromSync) {
        // Inserts a new books row from the entry and writes the new row id back into bookEntry.id.
        // SQLiteDatabase.insert returns -1 on failure, and that value is stored as the id too. The
        // book cache is cleared and observers receive the entry. Highlights stored with the same
        // book_number, such as ones left behind when deleteBook removed the row, are then pointed
        // at the new id.
        System.out.println("### addBook,  book = ".concat(String.valueOf(bookEntry)));
        ensureOpen();
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", bookEntry.title);
        contentValues.put("author", bookEntry.author);
        contentValues.put("year", bookEntry.year);
        contentValues.put("pic_path", bookEntry.getPicPath());
        contentValues.put("dir_path", bookEntry.getDirPath());
        contentValues.put("book_number", Integer.valueOf(bookEntry.bookNumber));
        contentValues.put("description", bookEntry.category);
        contentValues.put("version", Integer.valueOf(bookEntry.version));
        contentValues.put("lang", bookEntry.lang);
        contentValues.put("build_version", Integer.valueOf(bookEntry.buildVersion));
        // SQLite has no boolean type, so these Boolean values are stored as integers 1 and 0. The
        // readers take them back with getInt.
        contentValues.put("reader_info_isfirst", Boolean.valueOf(bookEntry.readerInfoIsFirst));
        contentValues.put("reader_info_islast", Boolean.valueOf(bookEntry.readerInfoIsLast));
        contentValues.put("reader_info_page", Integer.valueOf(bookEntry.readerInfoPage));
        contentValues.put("reader_info_pos", Integer.valueOf(bookEntry.readerInfoPos));
        contentValues.put("last_read_time", Long.valueOf(bookEntry.lastReadTime));
        long insert = this.database.insert("books", null, contentValues);
        bookEntry.id = insert;
        BookCache.invalidate();
        this.changeNotifier.setChanged();
        this.changeNotifier.notifyObservers(bookEntry);
        // The update runs after the insert, because it needs the new row id. Without it, earlier
        // highlights for this book number would keep a book_id that no longer exists.
        this.database.execSQL("update highlight set book_id = " + insert + " where book_number = " + bookEntry.bookNumber);
        if (!fromSync) {
            SyncManager.getInstance().requestSync(BookSync.class.getName());
        }
        return insert;
    }

    /**
     * A highlight with a positive parent id deletes its whole group: every row whose related_id
     * equals that parent, plus itself. For id 12 with parent 4, the clause is "_id = 12 OR
     * related_id = 4". Only the passed id is recorded for deletion sync, though the sync job is
     * requested once for the whole change. Returns the number of rows removed.
     */
    public final synchronized long deleteHighlight(HighlightEntry highlightEntry, boolean sync) {
        long delete;
        ensureOpen();
        String where = "_id = ? ";
        String[] whereArgs = {"" + highlightEntry.getId()};
        if (highlightEntry.getParentId() > 0) {
            where = "_id = ? OR related_id = ? ";
            whereArgs = new String[]{"" + highlightEntry.getId(), "" + highlightEntry.getParentId()};
        }
        delete = this.database.delete("highlight", where, whereArgs);
        if (sync) {
            SyncManager.recordDeletion(this.context, 0, (int) highlightEntry.getId());
            SyncManager.getInstance().requestSync(HighlightSync.class.getName());
        }
        return delete;
    }

    /**
     * A null or empty title returns -1 without touching the database. Otherwise every books row
     * with that number gets the title. The row is then read back so observers get the updated
     * entry and the change record gets its id. A books row with this number must exist, because
     * the re-read entry is used without a null check.
     */
    public final synchronized long renameBook(String bookNumber, String title) {
        if (TextUtils.isEmpty(title)) {
            return -1;
        }
        ensureOpen();
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        long update = this.database.update("books", contentValues, "book_number = ?", new String[]{String.valueOf(bookNumber)});
        BookEntry bookByNumber = getBookByNumber(String.valueOf(bookNumber));
        this.changeNotifier.setChanged();
        this.changeNotifier.notifyObservers(bookByNumber);
        SyncManager.recordChange(this.context, 3, (int) bookByNumber.id);
        SyncManager.getInstance().requestSync(BookSync.class.getName());
        return update;
    }

    /**
     * Stores the flag as 1 or 0, which is what isFavorite and getFavoriteBooks compare against.
     * Like renameBook, it re-reads the entry for observers and the change record, so the book
     * number must exist. A favorites sync is requested, not a book sync.
     */
    public final synchronized long setFavorite(String bookNumber, boolean favorite) {
        long update;
        ensureOpen();
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_favorite", Integer.valueOf(favorite ? 1 : 0));
        update = this.database.update("books", contentValues, "book_number = ?", new String[]{String.valueOf(bookNumber)});
        BookEntry bookByNumber = getBookByNumber(String.valueOf(bookNumber));
        this.changeNotifier.setChanged();
        this.changeNotifier.notifyObservers(bookByNumber);
        SyncManager.recordChange(this.context, 3, (int) bookByNumber.id);
        SyncManager.getInstance().requestSync(FavBookSync.class.getName());
        return update;
    }

    /**
     * Not synchronized. Callers get the shared connection and run their own statements on it
     * outside the lock used by this class's writers.
     */
    public final SQLiteDatabase getDatabase() {
        ensureOpen();
        return this.database;
    }

    /**
     * Only zero-length highlights in block blockNumber whose start lies in [fromIndex, toIndex] are
     * considered. The first match in cursor order is returned. When delete is true, it is also
     * deleted and queued for sync.
     */
    public final HighlightEntry findHighlightAt(long bookId, int blockNumber, int fromIndex, int toIndex, boolean delete) {
        // The database does the book, block and zero-length filter, and the range test on
        // start_index is done in Java with inclusive bounds. With fromIndex 10 and toIndex 20, a
        // start of 20 matches and 21 does not. The method is not synchronized, but the delete it
        // may call is.
        ensureOpen();
        Cursor cursor = this.database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "book_id = ? and block_number =? and start_index=end_index", new String[]{String.valueOf(bookId), String.valueOf(blockNumber)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int startIndex = cursor.getInt(2);
                if (startIndex >= fromIndex && startIndex <= toIndex) {
                    HighlightEntry highlightEntry = new HighlightEntry(cursor);
                    if (delete) {
                        // The entry is built from the cursor row before the delete runs, so the
                        // returned object still holds the removed row's values.
                        deleteHighlight(highlightEntry, true);
                    }
                    cursor.close();
                    return highlightEntry;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return null;
    }

    public final HighlightEntry findPreviousHighlight(long bookId, int blockNumber, int startIndex, long relatedId, int mode) {
        // No hasMore array and no notes-only filter, so only the mode filter and the group
        // exclusion apply.
        return findPreviousHighlight(bookId, blockNumber, startIndex, relatedId, null, false, mode);
    }

    /**
     * Finds the closest highlight before position startIndex in block blockNumber, or in any earlier
     * block. It skips members of related group relatedId, so walking back does not stop on parts of
     * the same group.
     */
    public final HighlightEntry findPreviousHighlight(long bookId, int blockNumber, int startIndex, long relatedId, boolean[] hasMore, boolean notesOnly, int mode) {
        // The query fetches at most two rows ("2" is the limit), sorted newest-block-first and
        // then by start descending. Row one is the nearest earlier highlight, and a second row
        // only signals that more exist. For block 5 and start 100, the candidates are rows in
        // block 5 starting below 100 and any row in blocks 0 to 4. The nearest is the row with the
        // highest block, then the highest start. Rows with related_id 0 or NULL are never excluded
        // by the group test.
        ensureOpen();
        String filter = buildHighlightFilter(mode);
        Cursor query = this.database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, " (related_id == 0 or related_id isnull or related_id != ?) and book_id = ? and ((start_index < ? and block_number == ?) or (block_number < ? ))" + (notesOnly ? " and note IS NOT NULL and note !='' " : " ") + filter, new String[]{String.valueOf(relatedId), String.valueOf(bookId), String.valueOf(startIndex), String.valueOf(blockNumber), String.valueOf(blockNumber)}, null, null, "block_number desc,start_index desc", "2");
        HighlightEntry highlightEntry = null;
        if (query.moveToFirst()) {
            highlightEntry = new HighlightEntry(query);
        }
        // hasMore[0] reports whether a further highlight exists in this direction, and is false when
        // only one or none was found.
        if (hasMore != null) {
            // hasMore[0] is written without checking the length, so a non-null array must have at
            // least one slot.
            hasMore[0] = false;
        }
        // The limit of 2 caps getCount at 2, so this only tells whether a second candidate exists,
        // not how many.
        if (query.getCount() > 1 && hasMore != null && hasMore.length > 0) {
            hasMore[0] = true;
        }
        query.close();
        return highlightEntry;
    }

    public final synchronized HighlightEntry findNextHighlight(long bookId, int blockNumber, long startIndex, long relatedId, int mode) {
        // Unlike the previous-direction overload, both forward overloads are synchronized on the
        // singleton.
        return findNextHighlight(bookId, blockNumber, startIndex, relatedId, null, false, mode);
    }

    /**
     * Mirror of findPreviousHighlight going forward. It orders by block then start, so the first
     * row is the nearest one after position startIndex.
     */
    public final synchronized HighlightEntry findNextHighlight(long bookId, int blockNumber, long startIndex, long relatedId, boolean[] hasMore, boolean notesOnly, int mode) {
        // The start time is only used for the elapsed-milliseconds log at the end.
        long nanoTime = System.nanoTime();
        ensureOpen();
        String filter = buildHighlightFilter(mode);
        // The comparison is strict, so a highlight starting exactly at startIndex in the same
        // block is skipped. For block 5 and start 100, a row at 100 is not returned, while one at
        // 101, or any row in block 6 or later, is. Ascending block then start order, with a limit
        // of 2, makes row one the nearest.
        Cursor query = this.database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "(related_id == 0 or related_id isnull or related_id != ?) and book_id = ? and ((start_index > ? and block_number == ?) or (block_number > ? ))" + (notesOnly ? " and note IS NOT NULL and note !=''" : "") + filter, new String[]{String.valueOf(relatedId), String.valueOf(bookId), String.valueOf(startIndex), String.valueOf(blockNumber), String.valueOf(blockNumber)}, null, null, "block_number ,start_index", "2");
        // This string only rebuilds the where clause with the values inlined for the log line. The
        // query above uses bound arguments and does not read it.
        String where = "(related_id == 0 or related_id isnull or related_id != " + relatedId + ") and book_id = " + bookId + " and ((start_index > " + startIndex + " and block_number == " + blockNumber + ") or (block_number > " + blockNumber + " ))" + (notesOnly ? " and note IS NOT NULL and note !=''" : "") + filter;
        System.out.println("### Next Highlight select * from highlight where " + where);
        HighlightEntry highlightEntry = null;
        if (query.moveToFirst()) {
            highlightEntry = new HighlightEntry(query);
        }
        if (hasMore != null) {
            hasMore[0] = false;
        }
        if (query.getCount() > 1 && hasMore != null && hasMore.length > 0) {
            hasMore[0] = true;
        }
        query.close();
        // Dividing the nanosecond difference by 1,000,000 prints whole milliseconds.
        System.out.println("### Next Highlight time = " + ((System.nanoTime() - nanoTime) / 1000000));
        return highlightEntry;
    }

    /**
     * Jumps to the first (next true) or last (next false) highlight of the neighbouring book. Books
     * are ordered by the id of their earliest highlight, not by title or book id.
     */
    public final synchronized HighlightEntry findEdgeHighlight(long bookId, boolean next, int mode) {
        // Holds the id picked by findNextBookId or findPreviousBookId, or -1 when there is no
        // neighbour.
        int neighbourId;
        ensureOpen();
        String filter = buildHighlightFilter(mode);
        // "where 1=1" gives the filter, which always starts with " and", a clause to attach to.
        // Each book with at least one passing highlight gives one row, sorted by its smallest
        // highlight id (column 2). A book with no passing highlights is not in the list at all, so
        // asking from it returns no neighbour.
        Cursor rawQuery = this.database.rawQuery("select book_id, min(_id) from highlight where 1=1 " + filter + " group by book_id order by 2", null);
        if (next) {
            // With books ordered A, B, C by their first highlight: from B, next gives C and
            // previous gives A. From C, next has no neighbour and gives -1.
            neighbourId = findNextBookId(rawQuery, bookId);
        } else {
            neighbourId = findPreviousBookId(rawQuery, bookId);
        }
        rawQuery.close();
        // When there is no neighbouring book, neighbourId is -1, no row matches, and null is returned.
        // The mode filter is applied only when choosing the book, not to the highlight returned.
        Cursor query = this.database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "book_id = ?", new String[]{String.valueOf(neighbourId)}, null, null, "block_number" + (next ? "" : " Desc") + " ,start_index" + (next ? "" : " Desc"));
        // Ascending order makes row one the book's first highlight, and descending order makes it
        // the last.
        HighlightEntry highlightEntry = query.moveToFirst() ? new HighlightEntry(query) : null;
        query.close();
        return highlightEntry;
    }

    /**
     * Any relatedId of 0 or below returns null without a query. A group with no rows also returns
     * null, never an empty list. Members come back in reading order: by block, then by start
     * index.
     */
    public final synchronized ArrayList<HighlightEntry> getRelatedHighlights(long relatedId) {
        if (relatedId <= 0) {
            return null;
        }
        ensureOpen();
        long nanoTime = System.nanoTime();
        Cursor query = this.database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "related_id = ?", new String[]{String.valueOf(relatedId)}, null, null, "block_number ,start_index");
        if (query.moveToFirst()) {
            ArrayList<HighlightEntry> arrayList = new ArrayList<>();
            do {
                arrayList.add(new HighlightEntry(query));
            } while (query.moveToNext());
            query.close();
            System.out.println("### getRelatedHighlight time = " + ((System.nanoTime() - nanoTime) / 1000000));
            return arrayList;
        }
        query.close();
        return null;
    }

    /**
     * Moves all highlights from book sourceId to book destinationId. It is not synchronized, unlike
     * the other writers.
     */
    public final void moveHighlights(long sourceId, long destinationId) {
        // Rewrites only book_id, using bound arguments. The book_number column is left as it was,
        // so the link addBook restores by number is not changed here. No observers, change records
        // or sync requests are involved.
        System.out.println("### moveHighlights sourceId = " + sourceId + " destinationId = " + destinationId);
        ensureOpen();
        this.database.execSQL("update highlight set book_id = ? where book_id = ?", new String[]{String.valueOf(destinationId), String.valueOf(sourceId)});
    }

    /**
     * A query string is stored at most once. The inner select finds the _id of an existing row
     * with the same text, and "insert or replace" on that _id overwrites it with a fresh time.
     * When no row matches, the _id is NULL and a new autoincrement row is made. The query is
     * trimmed first, so "abc " and "abc" share a row. Scope is always stored as 1.
     */
    public final synchronized void addLastSearch(String query) {
        if (query != null) {
            query = query.trim();
        }
        ensureOpen();
        String sql = "insert or replace into last_search (_id, time, scope, query) values ( (select _id from last_search where query = ? limit 1), ?, ?, ? )";
        // The timestamp is milliseconds since the epoch, bound as text. getLastSearches sorts on
        // this column to show the newest first.
        this.database.execSQL(sql, new String[]{query, "" + System.currentTimeMillis(), "1", query});
        SyncManager.getInstance().requestSync(SearchSync.class.getName());
    }

    /**
     * Observable.setChanged is protected. Overriding it as public lets the outer class mark a
     * change, and notifyObservers does nothing unless setChanged ran first.
     */
    final class ChangeNotifier extends Observable {
        ChangeNotifier() {
        }

        @Override
        public final void setChanged() {
            super.setChanged();
        }
    }

    /**
     * Observable calls update on the thread that made the change, so observers run inside the
     * synchronized writer that notified them.
     */
    public final void addObserver(Observer observer) {
        this.changeNotifier.addObserver(observer);
    }

    /**
     * Looks a book up in the downloaded catalog table by its catalog _id, not in books. Returns
     * subject, subject_1 and subject_2 in that order. A missing row throws a plain Exception
     * instead of returning a default.
     */
    public final synchronized int[] getBookSubjects(int bookId) throws Exception {
        ensureOpen();
        Cursor query = this.database.query("offline_list_books", new String[]{"subject", "subject_1", "subject_2"}, "_id = ? ", new String[]{String.valueOf(bookId)}, null, null, null);
        if (!query.moveToFirst()) {
            System.out.println("Model not find book subjects");
            query.close();
            throw new Exception("Model not find book subjects");
        }
        int[] subjects = {query.getInt(0), query.getInt(1), query.getInt(2)};
        query.close();
        return subjects;
    }

    /**
     * Returns every highlight of one block with no ORDER BY, so the array order is whatever SQLite
     * produces. The result is null, not an empty array, when the block has none.
     */
    public final synchronized HighlightEntry[] getHighlightsInBlock(long bookId, int blockNumber) {
        ensureOpen();
        Cursor query = this.database.query("highlight", new String[]{"_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref"}, "book_id = ? and block_number = ?", new String[]{String.valueOf(bookId), String.valueOf(blockNumber)}, null, null, null);
        if (query.moveToFirst()) {
            // The array is sized from getCount, and each row is stored at the index before it
            // advances, so the loop fills it exactly.
            HighlightEntry[] highlightEntryArr = new HighlightEntry[query.getCount()];
            int i2 = 0;
            while (true) {
                HighlightEntry highlightEntry = new HighlightEntry(query);
                int i3 = i2 + 1;
                highlightEntryArr[i2] = highlightEntry;
                if (!query.moveToNext()) {
                    break;
                }
                i2 = i3;
            }
            query.close();
            return highlightEntryArr;
        }
        query.close();
        return null;
    }

    public final synchronized long updateBook(BookEntry bookEntry) {
        // The one-argument form notifies observers, records the change and requests a book sync.
        return updateBook(bookEntry, true);
    }

    /**
     * When notify is false, the row is written silently: no observers, no change record and no sync.
     */
    public final synchronized long updateBook(BookEntry bookEntry, boolean notify) {
        // Only reader state, subjects, paths and version are written. Title, author, year,
        // book_number, lang, description, build_version, is_favorite and user_order keep their
        // stored values. The row is chosen by bookEntry.id, so the entry must come from addBook or
        // one of the readers. subject1 to subject3 map to the columns subject, subject_1 and
        // subject_2. Returns the number of rows updated.
        long update;
        ensureOpen();
        ContentValues contentValues = new ContentValues();
        contentValues.put("subject", Integer.valueOf(bookEntry.subject1));
        contentValues.put("subject_1", Integer.valueOf(bookEntry.subject2));
        contentValues.put("subject_2", Integer.valueOf(bookEntry.subject3));
        contentValues.put("reader_info_isfirst", Boolean.valueOf(bookEntry.readerInfoIsFirst));
        contentValues.put("reader_info_islast", Boolean.valueOf(bookEntry.readerInfoIsLast));
        contentValues.put("reader_info_page", Integer.valueOf(bookEntry.readerInfoPage));
        contentValues.put("reader_info_pos", Integer.valueOf(bookEntry.readerInfoPos));
        contentValues.put("last_read_time", Long.valueOf(bookEntry.lastReadTime));
        contentValues.put("dir_path", bookEntry.getDirPath());
        contentValues.put("pic_path", bookEntry.getPicPath());
        contentValues.put("version", Integer.valueOf(bookEntry.version));
        update = this.database.update("books", contentValues, "_id = ?", new String[]{"" + bookEntry.id});
        if (notify) {
            this.changeNotifier.setChanged();
            this.changeNotifier.notifyObservers(bookEntry);
            SyncManager.recordChange(this.context, 3, (int) bookEntry.id);
            SyncManager.getInstance().requestSync(BookSync.class.getName());
        }
        return update;
    }

    /**
     * Inserts a highlight without related_id, so a new row has no group until updateHighlight sets
     * one. getAuthor goes into page_in_book and getBookPath into ref, and the readers map these
     * columns back the same way. Only a sync request is made; no change record is written. Returns
     * the new row id, or -1 when the insert fails.
     */
    public final synchronized long addHighlight(HighlightEntry highlightEntry, boolean sync) {
        long insert;
        ensureOpen();
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_id", Integer.valueOf(highlightEntry.getBookId()));
        contentValues.put("start_index", Integer.valueOf(highlightEntry.getStartIndex()));
        contentValues.put("end_index", Integer.valueOf(highlightEntry.getEndIndex()));
        contentValues.put("color", Integer.valueOf(highlightEntry.getColor()));
        contentValues.put("block_number", Integer.valueOf(highlightEntry.getBlockNumber()));
        contentValues.put("description_text", highlightEntry.getText());
        contentValues.put("description_title", highlightEntry.getTitle());
        contentValues.put("note", highlightEntry.getNote());
        contentValues.put("page_in_book", highlightEntry.getAuthor());
        contentValues.put("ref", highlightEntry.getBookPath());
        insert = this.database.insert("highlight", null, contentValues);
        // This backfill covers every highlight whose book_number is 0 or NULL, not just the new
        // one. It copies the number from the books row with the same id. A row whose book_id has
        // no books row keeps a NULL number.
        this.database.execSQL("update highlight set book_number = (select book_number from books where _id = highlight.book_id) where book_number = 0 or book_number is null");
        System.out.println("[Model] addHighLight " + highlightEntry + " with new id: " + insert);
        if (sync) {
            SyncManager.getInstance().requestSync(HighlightSync.class.getName());
        }
        return insert;
    }

    /**
     * The row limit comes from a string preference. A value that does not parse falls back to 5.
     * For text " abc ", the pattern is "%abc%" and the exact string "abc" is excluded, so only
     * longer matches are suggested, newest first. % and _ typed by the user act as LIKE wildcards.
     * text must not be null. The caller must close the returned cursor.
     */
    public final synchronized Cursor getLastSearches(String text) {
        int limit;
        try {
            limit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).getString("last_search_count", "5"));
        } catch (Exception unused) {
            limit = 5;
        }
        String trim = text.trim();
        ensureOpen();
        return this.database.query("last_search", new String[]{"_id", "query"}, "query LIKE ? AND query != ?", new String[]{"%" + trim + "%", trim}, null, null, "time DESC", String.valueOf(limit));
    }

    /**
     * The format fills %1 with books, %2 with the catalog table, %3 with book_number and %4 with
     * _id, so the join is books.book_number = catalog._id. %5 is the 21 books columns, %6 is the
     * catalog version and %8 is its file_name, giving result columns 21 and 22. The catalog
     * version falls back to 1 when no catalog row joins. A null %7 is formatted as the text null
     * in the ORDER BY.
     */
    public final synchronized BookEntry getBookById(long bookId) {
        BookEntry bookEntry;
        ensureOpen();
        String format = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books._id = ?Order By %7$s ", "books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"}), "version", null, "file_name");
        bookEntry = null;
        Cursor rawQuery = this.database.rawQuery(format, new String[]{String.valueOf(bookId)});
        if (rawQuery.moveToFirst()) {
            // Columns 0 to 6 and 12 to 19 come from books, 21 and 22 from the catalog join, and
            // user_order is found by name. The order here must match the column list built in the
            // format.
            bookEntry = new BookEntry(rawQuery.getLong(0), rawQuery.getString(1), rawQuery.getString(2), rawQuery.getString(3), rawQuery.getString(4), rawQuery.getString(5), rawQuery.getInt(6), rawQuery.getInt(12), rawQuery.getInt(13), rawQuery.getInt(14), rawQuery.getString(15), rawQuery.getInt(16), rawQuery.getInt(21), rawQuery.getString(22), rawQuery.getString(17), rawQuery.getInt(18), rawQuery.getInt(19), rawQuery.getInt(rawQuery.getColumnIndex("user_order")));
            // Indexes 7 to 11 are reader_info_isfirst, reader_info_islast, reader_info_page,
            // reader_info_pos and last_read_time, in that order.
            bookEntry.setReaderInfo(rawQuery.getInt(7), rawQuery.getInt(8), rawQuery.getInt(9), rawQuery.getInt(10), rawQuery.getLong(11));
            rawQuery.close();
            return bookEntry;
        }
        rawQuery.close();
        return null;
    }

    /**
     * Sends a change with a null argument, so observers that key on a BookEntry must accept null
     * and treat it as a general refresh.
     */
    public final void notifyBookObservers() {
        ChangeNotifier changeNotifier = this.changeNotifier;
        if (changeNotifier != null) {
            changeNotifier.setChanged();
            this.changeNotifier.notifyObservers(null);
        }
    }

    public final void removeObserver(Observer observer) {
        this.changeNotifier.deleteObserver(observer);
    }

    /**
     * Writes every stored field, including related_id taken from getParentId, which is how a
     * highlight joins a group. The row is chosen by getId. Unlike addHighlight, it records the
     * change for sync as well as requesting the job. Returns the number of rows updated.
     */
    public final synchronized long updateHighlight(HighlightEntry highlightEntry, boolean sync) {
        int update;
        ensureOpen();
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_id", Integer.valueOf(highlightEntry.getBookId()));
        contentValues.put("start_index", Integer.valueOf(highlightEntry.getStartIndex()));
        contentValues.put("end_index", Integer.valueOf(highlightEntry.getEndIndex()));
        contentValues.put("color", Integer.valueOf(highlightEntry.getColor()));
        contentValues.put("block_number", Integer.valueOf(highlightEntry.getBlockNumber()));
        contentValues.put("description_text", highlightEntry.getText());
        contentValues.put("description_title", highlightEntry.getTitle());
        contentValues.put("note", highlightEntry.getNote());
        contentValues.put("page_in_book", highlightEntry.getAuthor());
        contentValues.put("related_id", Long.valueOf(highlightEntry.getParentId()));
        contentValues.put("ref", highlightEntry.getBookPath());
        update = this.database.update("highlight", contentValues, "_id= ?", new String[]{"" + highlightEntry.getId()});
        if (sync) {
            SyncManager.recordChange(this.context, 0, (int) highlightEntry.getId());
            SyncManager.getInstance().requestSync(HighlightSync.class.getName());
        }
        return update;
    }

    public final synchronized BookEntry[] getFavoriteBooks(String orderColumn) {
        BookEntry[] bookEntryArr;
        ensureOpen();
        // orderColumn is a books column name used for ordering. It is joined into the SQL text, not
        // bound as an argument.
        String format = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books.is_favorite = 1 Order By %7$s ", "books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"}), "version", "books." + String.valueOf(orderColumn), "file_name");
        // Returns null, not an empty array, when no book is marked favorite.
        bookEntryArr = null;
        Cursor rawQuery = this.database.rawQuery(format, null);
        if (rawQuery.moveToFirst()) {
            bookEntryArr = new BookEntry[rawQuery.getCount()];
            int i = 0;
            while (true) {
                BookEntry bookEntry = new BookEntry(rawQuery.getLong(0), rawQuery.getString(1), rawQuery.getString(2), rawQuery.getString(3), rawQuery.getString(4), rawQuery.getString(5), rawQuery.getInt(6), rawQuery.getInt(12), rawQuery.getInt(13), rawQuery.getInt(14), rawQuery.getString(15), rawQuery.getInt(16), rawQuery.getInt(21), rawQuery.getString(22), rawQuery.getString(17), rawQuery.getInt(18), rawQuery.getInt(19), rawQuery.getInt(rawQuery.getColumnIndex("user_order")));
                bookEntry.setReaderInfo(rawQuery.getInt(7), rawQuery.getInt(8), rawQuery.getInt(9), rawQuery.getInt(10), rawQuery.getLong(11));
                int i2 = i + 1;
                bookEntryArr[i] = bookEntry;
                if (!rawQuery.moveToNext()) {
                    break;
                }
                i = i2;
            }
            rawQuery.close();
        } else {
            rawQuery.close();
            return null;
        }
        return bookEntryArr;
    }

    /**
     * Each entry is {_id, version} for one message, oldest date first. The result is an empty
     * list, never null, when there are no messages.
     */
    public final ArrayList<int[]> getMessageVersions() {
        ensureOpen();
        Cursor query = this.database.query("messages", null, null, null, null, null, "date");
        ArrayList<int[]> arrayList = new ArrayList<>();
        if (query.moveToFirst()) {
            do {
                arrayList.add(new int[]{query.getInt(query.getColumnIndex("_id")), query.getInt(query.getColumnIndex("version"))});
            } while (query.moveToNext());
        }
        query.close();
        return arrayList;
    }

    /**
     * A null orderColumn becomes "ORDER BY 1", which sorts by the first result column, books._id.
     * Any other value is prefixed with "books." and placed into the SQL text as is. %9 supplies
     * the left join, so books with no catalog row are still listed, with version 1.
     */
    public final synchronized BookEntry[] getBooksSorted(String orderColumn) {
        BookEntry[] bookEntryArr;
        ensureOpen();
        String format = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s %9$s %2$s on %1$s.%3$s = %2$s.%4$s Order By %7$s ", "books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"}), "version", orderColumn == null ? "1" : "books." + String.valueOf(orderColumn), "file_name", "left join");
        bookEntryArr = null;
        Cursor rawQuery = this.database.rawQuery(format, null);
        if (rawQuery.moveToFirst()) {
            bookEntryArr = new BookEntry[rawQuery.getCount()];
            int i = 0;
            while (true) {
                BookEntry bookEntry = new BookEntry(rawQuery.getLong(0), rawQuery.getString(1), rawQuery.getString(2), rawQuery.getString(3), rawQuery.getString(4), rawQuery.getString(5), rawQuery.getInt(6), rawQuery.getInt(12), rawQuery.getInt(13), rawQuery.getInt(14), rawQuery.getString(15), rawQuery.getInt(16), rawQuery.getInt(21), rawQuery.getString(22), rawQuery.getString(17), rawQuery.getInt(18), rawQuery.getInt(19), rawQuery.getInt(rawQuery.getColumnIndex("user_order")));
                bookEntry.setReaderInfo(rawQuery.getInt(7), rawQuery.getInt(8), rawQuery.getInt(9), rawQuery.getInt(10), rawQuery.getLong(11));
                int i2 = i + 1;
                bookEntryArr[i] = bookEntry;
                if (!rawQuery.moveToNext()) {
                    break;
                }
                i = i2;
            }
            rawQuery.close();
        } else {
            rawQuery.close();
            return null;
        }
        return bookEntryArr;
    }

    /**
     * A message counts as unread when readed is NULL or 0. Count(*) always returns one row, and
     * the 0 default covers only an empty cursor.
     */
    public final int getUnreadMessageCount() {
        ensureOpen();
        int i = 0;
        Cursor rawQuery = this.database.rawQuery("select Count(*) from messages where readed is null or readed = 0", null);
        if (rawQuery.moveToFirst()) {
            i = rawQuery.getInt(0);
        }
        rawQuery.close();
        return i;
    }

    /**
     * The book number is bound as a string parameter. The join and the result layout are the same
     * as in getBookById. Returns null when no books row has that number.
     */
    public final synchronized BookEntry getBookByNumber(String bookNumber) {
        BookEntry bookEntry;
        ensureOpen();
        String format = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books.book_number = ?Order By %7$s ", "books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"}), "version", null, "file_name");
        bookEntry = null;
        Cursor rawQuery = this.database.rawQuery(format, new String[]{bookNumber});
        if (rawQuery.moveToFirst()) {
            bookEntry = new BookEntry(rawQuery.getLong(0), rawQuery.getString(1), rawQuery.getString(2), rawQuery.getString(3), rawQuery.getString(4), rawQuery.getString(5), rawQuery.getInt(6), rawQuery.getInt(12), rawQuery.getInt(13), rawQuery.getInt(14), rawQuery.getString(15), rawQuery.getInt(16), rawQuery.getInt(21), rawQuery.getString(22), rawQuery.getString(17), rawQuery.getInt(18), rawQuery.getInt(19), rawQuery.getInt(rawQuery.getColumnIndex("user_order")));
            bookEntry.setReaderInfo(rawQuery.getInt(7), rawQuery.getInt(8), rawQuery.getInt(9), rawQuery.getInt(10), rawQuery.getLong(11));
            rawQuery.close();
            return bookEntry;
        }
        rawQuery.close();
        return null;
    }

    /**
     * Empties both catalog tables and leaves books untouched. Afterwards the book queries report
     * version 1 and a null file name for every book until the catalog is filled again.
     */
    public final synchronized void clearOfflineBooks() {
        ensureOpen();
        this.database.delete("offline_list_books", null, null);
        this.database.delete("offline_list_books_subject", null, null);
    }

    /**
     * Returns false both when the book is not favorite and when no books row has that number.
     */
    public final synchronized boolean isFavorite(String bookNumber) {
        Cursor rawQuery = getDatabase().rawQuery("select is_favorite from books where book_number = ?", new String[]{bookNumber});
        boolean favorite = false;
        if (rawQuery.moveToFirst()) {
            if (rawQuery.getInt(0) == 1) {
                favorite = true;
            }
        }
        rawQuery.close();
        return favorite;
    }

    /**
     * The next group id is the largest stored related_id plus 1, so if the maximum is 7 the result
     * is 8. The method is not synchronized, and the id is only taken once a highlight is saved
     * with it.
     */
    public final long getNextRelatedId() {
        long j;
        ensureOpen();
        Cursor rawQuery = this.database.rawQuery("select max(related_id) from highlight", null);
        if (rawQuery.moveToFirst()) {
            j = rawQuery.getLong(0);
        } else {
            j = 0;
        }
        rawQuery.close();
        return j + 1;
    }

    /**
     * Returns the books _id for the number, or 0 when no row matches. A matching book whose
     * pic_path file does not exist on disk also gives 0, so callers treat it as not present. For
     * example, a row with id 5 and its picture file present gives 5, and with the file missing
     * gives 0.
     */
    public final synchronized long getBookIdByNumber(String bookNumber) {
        long bookId;
        Cursor rawQuery = getDatabase().rawQuery("select _id from books where book_number = ?", new String[]{bookNumber});
        bookId = 0;
        if (rawQuery.moveToFirst()) {
            bookId = rawQuery.getLong(0);
        }
        rawQuery.close();
        BookEntry bookById = getBookById(bookId);
        if (bookById == null || new File(bookById.getPicPath()).exists()) {
            return bookId;
        }
        return 0;
    }

    public final synchronized BookEntry[] getBooksByTitle() {
        // Sorts by books.title through getBooksSorted, so the null-when-empty rule applies here
        // too.
        return getBooksSorted("title");
    }

    public final synchronized BookEntry[] getAllBooks() {
        // With no order column, books come back ordered by _id.
        return getBooksSorted(null);
    }

    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("create table dic_tags(_id INTEGER PRIMARY KEY AUTOINCREMENT, name text)");
        sQLiteDatabase.execSQL("create table dic_tags_of_dics(dic_id INTEGER , tag_id INTEGER)");
        sQLiteDatabase.execSQL("CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,dir_path TEXT,pic_path TEXT,book_number INTEGER,author TEXT, description TEXT, year TEXT,subject INTEGER  default -1, subject_1 INTEGER default -1, subject_2 INTEGER default -1, version INTEGER DEFAULT 1, build_version INTEGER DEFAULT 0, lang TEXT, is_favorite INTEGER DEFAULT 0, reader_info_isfirst INTEGER, reader_info_islast INTEGER, reader_info_page INTEGER, reader_info_pos INTEGER, last_read_time INTEGER, user_order INTEGER DEFAULT 0) ");
        sQLiteDatabase.execSQL("CREATE TABLE line_info(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,text_size INTEGER, font_name TEXT, line_height_top INTEGER, line_height_bottom INTEGER, is_landscape INTEGER, padding INTEGER, line_info BLOB)");
        sQLiteDatabase.execSQL("CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,start_index INTEGER, block_number INTEGER, end_index INTEGER, color INTEGER, description_title TEXT, description_text TEXT,note TEXT, page_in_book TEXT, related_id INTEGER, ref TEXT, book_number INTEGER )");
        sQLiteDatabase.execSQL("create index highlight_index_1 on highlight (book_id, block_number, start_index)");
        sQLiteDatabase.execSQL("CREATE TABLE last_search(_id INTEGER PRIMARY KEY AUTOINCREMENT ,time INTEGER,scope INTEGER, query TEXT)");
        sQLiteDatabase.execSQL("CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY  ,author TEXT,download_count INTEGER, file_name TEXT, file_size INTEGER, pic_name TEXT, price INTEGER, publish INTEGER, publisher_id INTEGER, publisher TEXT, lang TEXT, subject INTEGER, subject_1 INTEGER, subject_2 INTEGER, link_id INTEGER, title TEXT, year INTEGER, order_ INTEGER, version INTEGER DEFAULT 1,normal_title TEXT, normal_author TEXT, normal_publisher TEXT )");
        sQLiteDatabase.execSQL("CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY  ,parent_id INTEGER,title TEXT ,title_ar TEXT ,title_en TEXT ,title_az TEXT ,inner_book_count INTEGER,normal_title TEXT ,normal_title_ar TEXT ,normal_title_en TEXT ,normal_title_az TEXT ,title_id TEXT ,title_ur TEXT ,title_zh TEXT ,normal_title_id TEXT ,normal_title_ur TEXT ,normal_title_zh TEXT )");
        sQLiteDatabase.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,readed INTEGER DEFAULT 0,subject TEXT,body TEXT,version INTEGER)");
        sQLiteDatabase.execSQL("CREATE TABLE fav_books(_id INTEGER PRIMARY KEY AUTOINCREMENT,book_id INTEGER,fav_book INTEGER)");
        sQLiteDatabase.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, last_modified_date INTEGER, title TEXT,body TEXT, _order INTEGER, last_selected_date INTEGER,title_normalized TEXT,body_normalized TEXT )");
        // notes_fts is an FTS4 external-content table over the notes table. It stores only the
        // index, and its docid must equal the notes rowid.
        sQLiteDatabase.execSQL("create virtual table notes_fts using fts4(  content='notes', title_normalized Text, body_normalized Text ); ");
        // On a fresh database notes is empty, so this insert adds nothing. It is kept the same as
        // the step 91 upgrade.
        sQLiteDatabase.execSQL("insert into notes_fts (docid, title_normalized, body_normalized) select _id, title_normalized, body_normalized from notes; ");
        // The before-update and before-delete triggers drop the old index entry, and the
        // after-update and after-insert triggers add the new one. Together they keep notes_fts
        // matching notes for every write.
        sQLiteDatabase.execSQL("CREATE TRIGGER t2_bu BEFORE UPDATE ON notes BEGIN   DELETE FROM notes_fts WHERE docid=old.rowid; END; ");
        sQLiteDatabase.execSQL("CREATE TRIGGER t2_bd BEFORE DELETE ON notes BEGIN   DELETE FROM notes_fts WHERE docid=old.rowid; END; ");
        sQLiteDatabase.execSQL("CREATE TRIGGER t2_au AFTER UPDATE ON notes BEGIN   INSERT INTO notes_fts(docid, title_normalized, body_normalized) VALUES(new.rowid, new.title_normalized, new.body_normalized); END; ");
        sQLiteDatabase.execSQL("CREATE TRIGGER t2_ai AFTER INSERT ON notes BEGIN   INSERT INTO notes_fts(docid, title_normalized, body_normalized) VALUES(new.rowid, new.title_normalized, new.body_normalized); END;");
        sQLiteDatabase.execSQL("CREATE TABLE logs(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, book_number INTEGER, type INTEGER,detail TEXT,synced INTEGER DEFAULT 0)");
        sQLiteDatabase.execSQL("CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)");
        sQLiteDatabase.execSQL("CREATE INDEX version_index_1 on versions (server_id, table_type)");
        sQLiteDatabase.execSQL("CREATE TABLE labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)");
        sQLiteDatabase.execSQL("CREATE TABLE notes_labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, label_id INTEGER, note_id INTEGER, date INTEGER)");
        sQLiteDatabase.execSQL("CREATE INDEX offline_book_s1 on offline_list_books (subject)");
        sQLiteDatabase.execSQL("CREATE INDEX offline_book_s2 on offline_list_books (subject_1)");
        sQLiteDatabase.execSQL("CREATE INDEX offline_book_s3 on offline_list_books (subject_2)");
        sQLiteDatabase.execSQL("CREATE INDEX offline_book_title on offline_list_books (title)");
        sQLiteDatabase.execSQL("CREATE INDEX offline_book_author on offline_list_books (author)");
        sQLiteDatabase.execSQL("CREATE INDEX offline_book_lang on offline_list_books (lang)");
        sQLiteDatabase.execSQL("CREATE INDEX offline_book_subject_parent_id on offline_list_books_subject (parent_id)");
        sQLiteDatabase.execSQL("CREATE INDEX book_title on books (title)");
        sQLiteDatabase.execSQL("CREATE INDEX book_author on books (author)");
        sQLiteDatabase.execSQL("CREATE INDEX book_lang on books (lang)");
        // These tables are defined by their own classes. The same calls appear in the upgrade
        // steps, so the two paths stay in step.
        LineInfoTable.createTable(sQLiteDatabase);
        ReaderSchema.createTables(sQLiteDatabase);
        sQLiteDatabase.execSQL(SearchSchema.CREATE_TABLE);
        sQLiteDatabase.execSQL("CREATE TABLE settings(type INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT)");
        sQLiteDatabase.execSQL("CREATE TABLE dictionaries(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, version INTEGER, primaryLang TEXT, secondaryLang TEXT, _order INTEGER, active INTEGER, db_path TEXT)");
        sQLiteDatabase.execSQL("create index note_date on notes (date);");
        sQLiteDatabase.execSQL("create index note_select_date on notes (last_selected_date);");
        sQLiteDatabase.execSQL(DownloadsTable.CREATE_STATEMENT);
        sQLiteDatabase.execSQL("create index note_order on notes (_order);");
        sQLiteDatabase.execSQL("create index books_last_read_time on books (last_read_time);");
        sQLiteDatabase.execSQL("create index books_user_order on books (user_order);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        System.out.println(String.format("[Model] onUpgrade oldVersion=%s,  newVersion=%s", Integer.valueOf(i), Integer.valueOf(i2)));
        if (i < 37) {
            sQLiteDatabase.execSQL("ALTER TABLE highlight ADD COLUMN note TEXT;");
        }
        if (i < 38) {
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN subject INTEGER default -1;");
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN subject_1 INTEGER default -1;");
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN subject_2 INTEGER default -1;");
        }
        if (i < 39) {
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books ADD COLUMN order_ INTEGER default -1;");
        }
        if (i < 42) {
            System.out.println("Create table messages");
            // Messages are created here without a version column. Step 85 adds it for every
            // database that passes through this step.
            sQLiteDatabase.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,readed INTEGER DEFAULT 0,subject TEXT,body TEXT)");
        }
        if (i < 44) {
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN description TEXT;");
        }
        if (i < 45) {
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_ar TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_en TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books ADD COLUMN publisher TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books ADD COLUMN lang TEXT;");
        }
        if (i < 46) {
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books ADD COLUMN link_id INTEGER;");
        }
        if (i < 47) {
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books ADD COLUMN version INTEGER DEFAULT 1;");
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN version INTEGER DEFAULT 1;");
        }
        if (i < 48) {
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN lang TEXT;");
        }
        if (i < 49) {
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN is_favorite INTEGER DEFAULT 0;");
        }
        if (i < 50) {
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN build_version INTEGER DEFAULT 0;");
        }
        if (i < 51) {
            sQLiteDatabase.execSQL("CREATE TABLE last_search(_id INTEGER PRIMARY KEY AUTOINCREMENT ,time INTEGER,scope INTEGER, query TEXT)");
        }
        if (i < 52) {
            sQLiteDatabase.execSQL("ALTER TABLE highlight ADD COLUMN page_in_book TEXT;");
        }
        if (i < 53) {
            sQLiteDatabase.execSQL("ALTER TABLE highlight ADD COLUMN related_id INTEGER;");
        }
        if (i < 54) {
            sQLiteDatabase.execSQL("ALTER TABLE highlight ADD COLUMN ref TEXT;");
        }
        if (i < 55) {
            sQLiteDatabase.execSQL("CREATE TABLE fav_books(_id INTEGER PRIMARY KEY AUTOINCREMENT,book_id INTEGER,fav_book INTEGER)");
        }
        if (i < 56) {
            // Notes start with five columns here. Steps 57 and 74 add the rest before step 88
            // copies the table with select *.
            sQLiteDatabase.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, last_modified_date INTEGER, title TEXT,body TEXT)");
        }
        if (i < 57) {
            sQLiteDatabase.execSQL("ALTER TABLE notes ADD COLUMN _order INTEGER;");
            sQLiteDatabase.execSQL("ALTER TABLE notes ADD COLUMN last_selected_date INTEGER;");
            // New _order values are seeded from _id, so the existing creation order becomes the
            // initial manual order.
            sQLiteDatabase.execSQL("update notes set _order = _id");
        }
        if (i < 58) {
            sQLiteDatabase.execSQL("CREATE TABLE logs(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, book_number INTEGER, type INTEGER,detail TEXT,synced INTEGER DEFAULT 0)");
        }
        if (i < 59) {
            sQLiteDatabase.execSQL("CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)");
        }
        if (i < 60) {
            sQLiteDatabase.execSQL("CREATE TABLE labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)");
        }
        if (i < 61) {
            sQLiteDatabase.execSQL("CREATE TABLE notes_labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, label_id INTEGER, note_id INTEGER, date INTEGER)");
        }
        if (i < 62) {
            sQLiteDatabase.execSQL("ALTER TABLE books ADD COLUMN user_order INTEGER DEFAULT 0;");
            // Highlights gain book_number and get it from their current book. Highlights whose
            // book can no longer be resolved are deleted. user_order is seeded from _id so the
            // current order is kept.
            sQLiteDatabase.execSQL("ALTER TABLE highlight ADD COLUMN book_number INTEGER;");
            sQLiteDatabase.execSQL("update highlight set book_number = (select book_number from books where _id = highlight.book_id) where book_number = 0 or book_number is null");
            sQLiteDatabase.execSQL("delete from highlight where book_number = 0 or book_number is null");
            sQLiteDatabase.execSQL("update books set user_order = _id");
        }
        if (i < 63) {
            sQLiteDatabase.execSQL("CREATE INDEX offline_book_s1 on offline_list_books (subject)");
            sQLiteDatabase.execSQL("CREATE INDEX offline_book_s2 on offline_list_books (subject_1)");
            sQLiteDatabase.execSQL("CREATE INDEX offline_book_s3 on offline_list_books (subject_2)");
            sQLiteDatabase.execSQL("CREATE INDEX offline_book_title on offline_list_books (title)");
            sQLiteDatabase.execSQL("CREATE INDEX offline_book_author on offline_list_books (author)");
            sQLiteDatabase.execSQL("CREATE INDEX offline_book_lang on offline_list_books (lang)");
            sQLiteDatabase.execSQL("CREATE INDEX offline_book_subject_parent_id on offline_list_books_subject (parent_id)");
            sQLiteDatabase.execSQL("CREATE INDEX book_title on books (title)");
            sQLiteDatabase.execSQL("CREATE INDEX book_author on books (author)");
            sQLiteDatabase.execSQL("CREATE INDEX book_lang on books (lang)");
        }
        if (i < 65) {
            ReaderSchema.createTables(sQLiteDatabase);
        }
        if (i < 66) {
            // Dropping and recreating this table discards all stored line info. The same happens
            // again at step 71.
            sQLiteDatabase.execSQL("drop TABLE IF EXISTS " + LineInfoTable.TABLE_NAME);
            LineInfoTable.createTable(sQLiteDatabase);
        }
        if (i < 67) {
            // Failure is ignored because step 57 may already have added the column.
            try {
                sQLiteDatabase.execSQL("ALTER TABLE notes ADD COLUMN last_selected_date INTEGER;");
            } catch (Exception unused) {
            }
        }
        if (i < 68) {
            try {
                sQLiteDatabase.execSQL("ALTER TABLE labels ADD COLUMN  last_selected_date INTEGER;");
            } catch (Exception unused) {
            }
        }
        if (i < 69) {
            sQLiteDatabase.execSQL(SearchSchema.CREATE_TABLE);
        }
        if (i < 70) {
            // The search table is dropped and recreated empty, so any indexed search data is lost
            // and has to be built again.
            sQLiteDatabase.execSQL("drop TABLE IF EXISTS " + SearchSchema.TABLE_NAME);
            sQLiteDatabase.execSQL(SearchSchema.CREATE_TABLE);
        }
        if (i < 71) {
            sQLiteDatabase.execSQL("drop TABLE IF EXISTS " + LineInfoTable.TABLE_NAME);
            LineInfoTable.createTable(sQLiteDatabase);
        }
        if (i < 72) {
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_az TEXT;");
        }
        if (i < 73) {
            // Step 60 creates labels with _order; then the add fails and the stored order is kept.
            try {
                sQLiteDatabase.execSQL("ALTER TABLE labels ADD COLUMN _order Integer;");
                sQLiteDatabase.execSQL("update labels set _order = _id;");
            } catch (Exception unused) {
            }
        }
        if (i < 74) {
            // The new normalized columns are filled for every existing note. All rows are read
            // into memory and the cursor is closed before any update runs. Each value is
            // accent-stripped first and then passed through TextNormalizer.normalize.
            sQLiteDatabase.execSQL("ALTER TABLE notes ADD COLUMN title_normalized TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE notes ADD COLUMN body_normalized TEXT;");
            Cursor rawQuery = sQLiteDatabase.rawQuery("select * from notes", null);
            ArrayList arrayList2 = new ArrayList();
            if (rawQuery.moveToFirst()) {
                do {
                    arrayList2.add(new NoteRecord(rawQuery));
                } while (rawQuery.moveToNext());
            }
            rawQuery.close();
            Iterator it = arrayList2.iterator();
            while (it.hasNext()) {
                NoteRecord noteRecord = (NoteRecord) it.next();
                sQLiteDatabase.execSQL("update notes set title_normalized = ?, body_normalized = ? where _id = ?", new String[]{TextNormalizer.normalize(TextNormalizer.removeAccents(noteRecord.title)), TextNormalizer.normalize(TextNormalizer.removeAccents(noteRecord.body)), "" + noteRecord.id});
            }
        }
        if (i < 75) {
            sQLiteDatabase.execSQL("CREATE TABLE settings(type INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT)");
        }
        if (i < 76) {
            sQLiteDatabase.execSQL("CREATE INDEX highlight_table_index on highlight (block_number, block_number, start_index)");
        }
        if (i < 77) {
            sQLiteDatabase.execSQL("CREATE INDEX version_index_1 on versions (server_id, table_type)");
        }
        if (i < 78) {
            sQLiteDatabase.execSQL("create index highlight_index_1 on highlight (book_id, block_number, start_index)");
        }
        if (i < 79) {
            // Replaces line-feed characters in every note body with <br> tags, so bodies are
            // stored as HTML. Step 91 relies on this when it parses them with Jsoup.
            sQLiteDatabase.execSQL("update notes set body = replace(body , X'0A', '<br>')");
        }
        if (i < 80) {
            try {
                // The preference changes type from boolean to string, so the old key is removed
                // before the string is written. true, the default, becomes "ask" and false becomes
                // "dont_ask". Any failure is swallowed so the schema upgrade still goes on.
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                boolean z = defaultSharedPreferences.getBoolean("notes_open_dialog", true);
                defaultSharedPreferences.edit().remove("notes_open_dialog").commit();
                defaultSharedPreferences.edit().putString("notes_open_dialog", z ? "ask" : "dont_ask").commit();
            } catch (Exception unused2) {
            }
        }
        if (i < 81) {
            sQLiteDatabase.execSQL("CREATE TABLE dictionaries(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, version INTEGER, primaryLang TEXT, secondaryLang TEXT, _order INTEGER, active INTEGER, db_path TEXT)");
        }
        if (i < 82) {
            sQLiteDatabase.execSQL("update " + ReferenceBookTable.TABLE_NAME + " set ref_book_title = null;");
        }
        if (i < 83) {
            sQLiteDatabase.execSQL("drop TABLE IF EXISTS " + ReferenceBookTable.TABLE_NAME);
        }
        if (i < 84) {
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_ar TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_en TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_az TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_title TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_author TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_publisher TEXT;");
            // After the new catalog columns are added, both catalog tables are emptied and the
            // baseurlversion preference is removed.
            sQLiteDatabase.delete("offline_list_books", null, null);
            sQLiteDatabase.delete("offline_list_books_subject", null, null);
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().remove("baseurlversion").commit();
        }
        if (i < 85) {
            sQLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN version Integer;");
        }
        if (i < 86) {
            // remap the stored option value to its new numbering
            ReaderSettings readerSettings = ReaderSettings.getInstance(this.context);
            int option = readerSettings.getSelectedOption();
            if (option == 1) {
                readerSettings.setSelectedOption(2);
            }
            if (option == 2) {
                readerSettings.setSelectedOption(6);
            }
            if (option == 3) {
                readerSettings.setSelectedOption(7);
            }
            if (option == 4) {
                readerSettings.setSelectedOption(8);
            }
            if (option == 5) {
                readerSettings.setSelectedOption(4);
            }
            if (option == 6) {
                readerSettings.setSelectedOption(9);
            }
            if (option == 7) {
                readerSettings.setSelectedOption(10);
            }
        }
        if (i < 87) {
            sQLiteDatabase.execSQL("create table dic_tags(_id INTEGER PRIMARY KEY AUTOINCREMENT, name text)");
            sQLiteDatabase.execSQL("create table dic_tags_of_dics(dic_id INTEGER , tag_id INTEGER)");
        }
        if (i < 88) {
            // Labels and notes are rebuilt with AUTOINCREMENT keys by copy, drop and rename.
            // insert ... select * depends on the old and new tables having the same column order.
            // Dropping a table also drops its indexes, which is why the note indexes are created
            // again at the end. Every versions row of table_type 5 is marked modified.
            sQLiteDatabase.execSQL("CREATE TABLE labels_auto(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)");
            sQLiteDatabase.execSQL("insert into labels_auto select * from labels;");
            sQLiteDatabase.execSQL("drop table  labels;");
            sQLiteDatabase.execSQL("alter table labels_auto rename to labels;");
            sQLiteDatabase.execSQL("CREATE TABLE notes_auto(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, last_modified_date INTEGER, title TEXT,body TEXT, _order INTEGER, last_selected_date INTEGER,title_normalized TEXT,body_normalized TEXT )");
            sQLiteDatabase.execSQL("insert into notes_auto select * from notes;");
            sQLiteDatabase.execSQL("drop table  notes;");
            sQLiteDatabase.execSQL("alter table notes_auto rename to notes;");
            sQLiteDatabase.execSQL("update versions set modified = 1 where table_type = 5");
            sQLiteDatabase.execSQL("create index note_date on notes (date);");
            sQLiteDatabase.execSQL("create index note_select_date on notes (last_selected_date);");
            sQLiteDatabase.execSQL("create index note_order on notes (_order);");
        }
        if (i < 89) {
            // The break_on_pagebreak_tag preference is set to false for upgraded installs.
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean("break_on_pagebreak_tag", false).commit();
            sQLiteDatabase.execSQL("create index books_last_read_time on books (last_read_time);");
            sQLiteDatabase.execSQL("create index books_user_order on books (user_order);");
        }
        if (i < 90) {
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_id TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_ur TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_zh TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_id TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_ur TEXT;");
            sQLiteDatabase.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_zh TEXT;");
        }
        if (i < 91) {
            // Step 91 creates the notes full-text index and its triggers as in onCreate, then
            // fills notes_fts from the current notes. Next it rebuilds each note's normalized
            // title and body from the text Jsoup extracts from the stored HTML. Every update fires
            // the triggers, which reindex that note with the new values. An empty title or body
            // becomes "".
            sQLiteDatabase.execSQL("create virtual table notes_fts using fts4(  content='notes', title_normalized Text, body_normalized Text ); ");
            sQLiteDatabase.execSQL("insert into notes_fts (docid, title_normalized, body_normalized) select _id, title_normalized, body_normalized from notes; ");
            sQLiteDatabase.execSQL("CREATE TRIGGER t2_bu BEFORE UPDATE ON notes BEGIN   DELETE FROM notes_fts WHERE docid=old.rowid; END; ");
            sQLiteDatabase.execSQL("CREATE TRIGGER t2_bd BEFORE DELETE ON notes BEGIN   DELETE FROM notes_fts WHERE docid=old.rowid; END; ");
            sQLiteDatabase.execSQL("CREATE TRIGGER t2_au AFTER UPDATE ON notes BEGIN   INSERT INTO notes_fts(docid, title_normalized, body_normalized) VALUES(new.rowid, new.title_normalized, new.body_normalized); END; ");
            sQLiteDatabase.execSQL("CREATE TRIGGER t2_ai AFTER INSERT ON notes BEGIN   INSERT INTO notes_fts(docid, title_normalized, body_normalized) VALUES(new.rowid, new.title_normalized, new.body_normalized); END;");
            Cursor rawQuery2 = sQLiteDatabase.rawQuery("select * from notes", null);
            ArrayList arrayList3 = new ArrayList();
            if (rawQuery2.moveToFirst()) {
                do {
                    arrayList3.add(new NoteRecord(rawQuery2));
                } while (rawQuery2.moveToNext());
            }
            rawQuery2.close();
            Iterator it2 = arrayList3.iterator();
            while (it2.hasNext()) {
                NoteRecord noteRecord2 = (NoteRecord) it2.next();
                String[] strArr = new String[3];
                strArr[0] = TextUtils.isEmpty(noteRecord2.title) ? "" : TextNormalizer.normalize(TextNormalizer.removeAccents(Jsoup.parse(noteRecord2.title).text()));
                strArr[1] = TextUtils.isEmpty(noteRecord2.body) ? "" : TextNormalizer.normalize(TextNormalizer.removeAccents(Jsoup.parse(noteRecord2.body).text()));
                strArr[2] = "" + noteRecord2.id;
                sQLiteDatabase.execSQL("update notes set title_normalized = ?, body_normalized = ? where _id = ?", strArr);
            }
        }
        if (i < 92) {
            // Adds the downloads table, the last table created in onCreate.
            sQLiteDatabase.execSQL(DownloadsTable.CREATE_STATEMENT);
        }
    }
}
