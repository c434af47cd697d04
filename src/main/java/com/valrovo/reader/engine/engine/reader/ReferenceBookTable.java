package com.valrovo.reader.engine.engine.reader;

/**
 * The books a book refers to, with their titles; created with the reader's tables and dropped by
 * the upgrade to version 83.
 */
public final class ReferenceBookTable {
    public static final String TABLE_NAME = "reference_books";

    /**
     * Package-private: ReaderSchema.createTables runs it together with the page table.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, ref_book_number INTEGER, ref_book_title TEXT)";
}
