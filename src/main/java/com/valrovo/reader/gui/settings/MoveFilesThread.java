package com.valrovo.reader.gui.settings;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;

import java.io.File;
import java.io.IOException;

/**
 * Moves every book folder into the books folder of the base folder and updates its database paths, then
 * posts the callback to the handler.
 */
final class MoveFilesThread extends Thread {
    final Runnable callback;
    final Handler handler;

    MoveFilesThread(Runnable callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public final void run() {
        LibraryDatabase database = LibraryDatabase.getDefaultInstance();

        BookEntry[] books = database.getAllBooks();
        // getAllBooks answers null for an empty library, which has nothing to move.
        for (BookEntry bookEntry : books == null ? new BookEntry[0] : books) {
            String oldDirPath = bookEntry.getDirPath();
            if (!TextUtils.isEmpty(oldDirPath)) {
                File bookDirFile = new File(oldDirPath);

                Context context = MainApplication.context;
                File newDirPath = new File(AppSettings.getBooksPath(context), bookDirFile.getName());

                // Compared case-insensitively, so paths differing only in case are not moved.
                if (!bookDirFile.getAbsolutePath().equalsIgnoreCase(newDirPath.getAbsolutePath())) {
                    try {
                        org.apache.commons.io.FileUtils.copyDirectory(bookDirFile, newDirPath);
                    } catch (IOException e) {
                        // The book stays where it is, and its paths with it.
                        e.printStackTrace();
                        continue;
                    }

                    bookEntry.setDirPath(newDirPath.getAbsolutePath());
                    bookEntry.setPicPath(newDirPath.getAbsolutePath() + File.separator + "pic");
                    database.updateBook(bookEntry, true);
                    org.apache.commons.io.FileUtils.deleteQuietly(bookDirFile);
                }
            }
        }

        if (callback != null) {
            handler.post(new PostRunnable(this));
        }
    }
}
