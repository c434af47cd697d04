package com.valrovo.reader.engine.engine;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Downloads a book's page scans from the server's file URL ("basefileurl") into their files on
 * disk, on a background thread; the callback hears of the result on the main thread.
 */
public final class PageScanDownloader {
    private final int bookNumber;
    private final Activity activity;

    public PageScanDownloader(int bookNumber, Activity activity) {
        this.bookNumber = bookNumber;
        this.activity = activity;
    }

    public void download(final int volume, final int page, final PageDownloadCallback callback) {
        // onStart runs on the calling thread before the worker starts, so download must be called
        // on the main thread.
        callback.onStart();
        final String baseUrl = PreferenceManager.getDefaultSharedPreferences(activity).getString("basefileurl", null);
        new Thread() {
            @Override
            public void run() {
                // The URL and the path are joined with no separator, so "basefileurl" must end
                // with a slash. For book 12, volume 1, page 3 this fetches basefileurl +
                // "scans/12/1/3.jpg". With no URL stored, the result is false and no request is
                // made.
                final boolean ok = baseUrl != null && fetch(baseUrl + PageScanFiles.getPagePath(bookNumber, volume, page),
                        PageScanFiles.getPageFile(bookNumber, volume, page));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(ok);
                    }
                });
            }
        }.start();
    }

    /** Writes to a temporary file first, so a broken download never leaves a partial page. */
    private static boolean fetch(String url, File file) {
        File temp = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status but 200 gives false before anything is written; the finally block
                // still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;
                try (InputStream in = connection.getInputStream()) {
                    FileUtils.copyInputStreamToFile(in, temp);
                }
            } finally {
                connection.disconnect();
            }
            // The page file appears only through this rename, and a failed rename gives false.
            return temp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception at any step removes the partial temporary file.
            temp.delete();
            return false;
        }
    }
}
