package com.valrovo.net.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.database.LibraryDatabase;

import java.util.ArrayList;

/**
 * Single shared queue of downloads on FileDownloader. Each started download is kept in the
 * downloads table until it ends, so downloads cut off by the process ending are still known
 * (and resumed by FileDownloader when the same file is asked for again).
 */
public final class DownloadManager {
    private static DownloadManager instance;
    private final ArrayList<DownloadItem> downloads = new ArrayList<>();

    private DownloadManager() {
        // Must be set up before any getImpl() call.
        FileDownloader.setup(MainApplication.appContext);
        // Unfinished downloads are read back, so their events are still recognised after a
        // restart.
        Cursor cursor = getDatabase().rawQuery("select type, item_id, book_id, _order, task_id, path from downloads", null);
        while (cursor.moveToNext()) {
            downloads.add(new DownloadItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5)));
        }
        cursor.close();
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private static SQLiteDatabase getDatabase() {
        return LibraryDatabase.getDefaultInstance().getDatabase();
    }

    /**
     * Downloads a book's audio track from the server's file folder (Download_Url, then the book
     * number and the file name) into the book's resources folder.
     */
    public final void downloadTrack(String bookDirPath, int bookNumber, int order, String fileName, DownloadListener<?> listener) {
        // Empty when no base URL has been stored.
        String baseFileUrl = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).getString("basefileurl", "");
        String path = bookDirPath + "/resources/" + fileName;
        // For example, book 12 and "a.mp3" give base + "12/a.mp3", saved to the book folder's
        // resources/a.mp3.
        BaseDownloadTask task = FileDownloader.getImpl().create(baseFileUrl + bookNumber + "/" + fileName).setPath(path).setListener(listener);
        // FileDownloader derives the task id from the URL and the path, so asking for the same
        // file again gives the same id and is not recorded twice.
        if (findByTaskId(task.getId()) == null) {
            DownloadItem item = new DownloadItem(2, String.valueOf(bookNumber), String.valueOf(bookNumber), String.valueOf(order), task.getId(), path);
            ContentValues values = new ContentValues();
            values.put("type", item.type);
            values.put("item_id", item.getItemId());
            values.put("book_id", item.getBookId());
            values.put("_order", item.getOrder());
            values.put("task_id", item.taskId);
            values.put("path", path);
            getDatabase().insert("downloads", null, values);
            downloads.add(item);
        }
        // Started even when already known, so FileDownloader can resume it.
        task.start();
    }

    public final DownloadItem findByTaskId(int taskId) {
        for (DownloadItem item : downloads) {
            if (item.taskId == taskId) {
                return item;
            }
        }
        return null;
    }

    /**
     * The live list: callers that remove an item through removeDownload take it out of this
     * list themselves.
     */
    public final ArrayList<DownloadItem> getDownloads() {
        return downloads;
    }

    /**
     * Stops the download, deletes its partial file and its row; the list is left as it is.
     */
    public final void removeDownload(DownloadItem item) {
        FileDownloader.getImpl().clear(item.taskId, item.path);
        getDatabase().delete("downloads", "task_id = ?", new String[]{String.valueOf(item.taskId)});
    }

    /**
     * Forgets a download that has ended.
     */
    final void finish(int taskId) {
        // An unknown id removes nothing from the list.
        DownloadItem item = findByTaskId(taskId);
        downloads.remove(item);
        getDatabase().delete("downloads", "task_id = ?", new String[]{String.valueOf(taskId)});
    }
}
