/*
 * Defines the book_line_info table and removes one book's rows from it in the default library
 * database.
 */
package com.valrovo.reader.engine.engine.reader;

import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.database.LibraryDatabase;

/**
 * The reader's laid-out lines of a book, one row per book number and display setting.
 */
public final class LineInfoTable {
    public static final String TABLE_NAME = "book_line_info";

    public static void createTable(SQLiteDatabase db) {
        // Apart from book_number, the columns record the display settings a row was laid out for,
        // and line_info holds the lines as a blob.
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_number INTEGER,text_size INTEGER, font_name TEXT, line_height_top INTEGER, line_height_bottom INTEGER, is_landscape INTEGER, padding INTEGER, line_info BLOB)");
    }

    public static void deleteBook(int bookNumber) {
        // Removes every row of the book, whatever display settings the row was made for.
        LibraryDatabase.getDefaultInstance().getDatabase().delete(TABLE_NAME, "book_number = ?", new String[]{String.valueOf(bookNumber)});
    }
}
