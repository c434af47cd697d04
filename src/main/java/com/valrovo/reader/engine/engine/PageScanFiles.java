package com.valrovo.reader.engine.engine;

import com.valrovo.reader.MainApplication;
import com.valrovo.reader.gui.settings.AppSettings;

import java.io.File;

/**
 * Where page scans live: scans/<book number>/<volume>/<page>.jpg, under the books folder on disk
 * and under the server's file URL alike.
 */
public final class PageScanFiles {
    /**
     * This relative path is shared by disk and server; book 12, volume 1, page 3 gives
     * "scans/12/1/3.jpg".
     */
    static String getPagePath(int bookNumber, int volume, int page) {
        return "scans/" + bookNumber + "/" + volume + "/" + page + ".jpg";
    }

    /**
     * The books folder is looked up on every call and is not cached here.
     */
    public static File getPageFile(int bookNumber, int volume, int page) {
        return new File(AppSettings.getBooksPath(MainApplication.context), getPagePath(bookNumber, volume, page));
    }
}
