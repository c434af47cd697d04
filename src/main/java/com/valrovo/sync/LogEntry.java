/*
 * Holds one row of the logs table and moves log data both ways. insertLog and insertLogRow write a
 * new row through the shared LibraryDatabase, and the cursor constructor and toJson turn an
 * existing row into the JSON object the uploader sends. Rows are read back by LogUploadThread
 * while their synced column is 0, and they are deleted once the server confirms them.
 */
package com.valrovo.sync;

import android.content.Context;
import android.database.Cursor;

import com.valrovo.reader.engine.database.LibraryDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogEntry {

    private final long id;
    private final long date;
    private final int bookNumber;
    private final int type;
    private final String detail;

    /**
     * Reads columns by position, so the cursor must list id, date, book_number, type and detail as
     * its first five columns, in that order.
     */
    public LogEntry(Cursor c) {
        id = c.getLong(0);
        date = c.getLong(1);
        bookNumber = c.getInt(2);
        type = c.getInt(3);
        detail = c.getString(4);
    }

    /**
     * Stamps the row with the current time in milliseconds and passes every value as a string to
     * the bound statement.
     */
    public static void insertLog(int bookNumber,
                     int   type,
                     String detail, Context context) {

        String[] args = {
                String.valueOf(System.currentTimeMillis()),
                String.valueOf(bookNumber),
                String.valueOf(type),
                detail};

        insertLogRow(args, context);
    }

    /**
     * args must hold exactly four values in the order date, book_number, type, detail to match the
     * four placeholders.
     */
    public static void insertLogRow(String[] args, Context context) {

        LibraryDatabase.getInstance(context)
                .getDatabase()
                .execSQL("insert into logs (date, " +
                                "book_number, " +
                                "type, " +
                                "detail) " +
                                "values (?, ?, ?, ?)",
                        args);
    }

    public final JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("bookNumber", bookNumber);
        json.put("date", date);
        json.put("type", type);
        json.put("detail", detail);

        return json;
    }
}
