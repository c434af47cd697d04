/*
 * Names and defines the search_results table and clears one book's rows from the default library
 * database.
 */
package com.valrovo.reader.engine.engine.search;

import com.valrovo.reader.engine.database.LibraryDatabase;

/**
 * The found places of a book's full-text searches, kept per book number.
 */
public final class SearchSchema {
    public static final String TABLE_NAME = "search_results";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number INTEGER, query TEXT, block_number INTEGER, start_index INTEGER)";

    public static void deleteBook(int bookNumber) {
        // Matches on book_number alone, so the results of every saved query for that book are
        // removed together.
        LibraryDatabase.getDefaultInstance().getDatabase().delete(TABLE_NAME, "book_number = ?", new String[]{String.valueOf(bookNumber)});
    }
}
