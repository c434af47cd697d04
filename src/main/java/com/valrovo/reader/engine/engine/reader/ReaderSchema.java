package com.valrovo.reader.engine.engine.reader;

import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.database.LibraryDatabase;

/**
 * The reader's tables: the page index of each book and the books it refers to.
 */
public final class ReaderSchema {
    private static final String PAGES_TABLE = "reader_pages";

    /**
     * Also creates the reference-book table, which the upgrade to version 83 drops from existing
     * databases.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PAGES_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, page INTEGER, block_number INTEGER, start_index INTEGER)");
        db.execSQL(ReferenceBookTable.CREATE_TABLE);
    }

    // The reference-book table is gone from upgraded databases, so only the page index is cleared.
    public static void deleteBook(long bookId) {
        // This table is keyed by the book's row id, unlike the tables keyed by book number.
        LibraryDatabase.getDefaultInstance().getDatabase().delete(PAGES_TABLE, "book_id = ?", new String[]{String.valueOf(bookId)});
    }
}
