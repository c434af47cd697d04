/*
 * Handles the server's reply to a log upload. The reply is read as an array of row ids, those rows
 * are flagged synced in the logs table, and then every flagged row is deleted. It reaches the
 * database through the context of the LogSyncer that owns it.
 */
package com.valrovo.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.valrovo.reader.engine.database.LibraryDatabase;

import org.json.JSONArray;
import org.json.JSONException;

final class LogSyncSuccessListener implements Response.Listener<JSONArray> {

    final LogSyncer owner;

    LogSyncSuccessListener(LogSyncer owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(JSONArray arr) {

        Context context = owner.context;
        if (arr != null) {
            // Builds one "?" placeholder per id so the ids are bound, not spliced into the SQL;
            // for example, a reply [7, 9] gives "_id in (?, ?)" with args "7" and "9".
            String[] args = new String[arr.length()];
            String[] placeholders = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                placeholders[i] = "?";
                try {
                    args[i] = String.valueOf(arr.getLong(i));
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // An element that can't be read as a long is bound as -1, so the placeholder
                    // count still matches the argument count.
                    args[i] = "-1";
                }
            }

            // Both statements share one try block, so if the update fails the delete is skipped
            // and the rows stay pending.
            try {
                String query = "update logs set synced = 1 where _id in (" + TextUtils.join(", ", placeholders) + ")";
                LibraryDatabase.getInstance(context)
                        .getDatabase()
                        .execSQL(query, args);

                // Deletes every row flagged synced, including rows flagged by earlier replies.
                LibraryDatabase.getInstance(context)
                        .getDatabase().execSQL("delete from logs where synced = 1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
