package com.valrovo.note;

import android.database.Cursor;

/**
 * One row of the notes table, read by column name.
 */
public final class NoteRecord {
    public long id;
    public String title;
    public String body;

    public NoteRecord(Cursor cursor) {
        // The cursor must hold the _id, title and body columns; getColumnIndex gives -1 for a
        // missing one.
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.body = cursor.getString(cursor.getColumnIndex("body"));
    }
}
