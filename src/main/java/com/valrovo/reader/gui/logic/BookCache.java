package com.valrovo.reader.gui.logic;

import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;

/**
 * The books list that the books screen shows, higher user_order first; read from the library once
 * and kept until a change to the books invalidates it.
 */
public final class BookCache {
    private static BookEntry[] books;

    public static synchronized BookEntry[] getBooks() {
        if (books == null) {
            BookEntry[] sorted = LibraryDatabase.getDefaultInstance().getBooksSorted("user_order desc");
            // A null result becomes an empty array, so the cache stays filled and the library is
            // not queried again until invalidate.
            books = sorted == null ? new BookEntry[0] : sorted;
        }
        // Every caller gets the same array, so a change to it is seen by all callers until
        // invalidate.
        return books;
    }

    public static synchronized void invalidate() {
        books = null;
    }
}
