/*
 * Reads every unsynced row of the logs table on its own thread, converts each with LogEntry.toJson
 * and posts them in batches of at most 50 to the log endpoint for the current user's uuid. The
 * requests are only queued here. The Volley queue sends them later, and LogSyncSuccessListener or
 * LogSyncErrorListener handles each reply, so this thread can end before any upload finishes.
 */
package com.valrovo.sync;

import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.valrovo.net.ApiClient;
import com.valrovo.reader.engine.database.LibraryDatabase;
import com.valrovo.reader.gui.settings.AppSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LogUploadThread extends Thread {

    final LogSyncer owner;

    LogUploadThread(LogSyncer owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The uuid stored by UserSession.saveUuid forms the last path segment of every request
        // made in this run.
        String uuid = UserSession.getUuid(owner.context);
        Cursor cursor = LibraryDatabase.getInstance(owner.context)
                .getDatabase()
                .rawQuery("select * from logs where synced = 0", null);

        // An empty result skips all uploads and goes straight to closing the cursor.
        if (cursor.moveToFirst()) {
            ArrayList<JSONObject> logObjects = new ArrayList<>();
            do {
                try {
                    logObjects.add(new LogEntry(cursor).toJson());
                } catch (JSONException e) {
                    // A row whose JSON can't be built is left out and doesn't count toward the
                    // batch of 50.
                    e.printStackTrace();
                }

                // upload in batches of 50 entries
                if (logObjects.size() == 50) {
                    JSONArray array = new JSONArray();
                    for (JSONObject json : logObjects) {
                        array.put(json);
                    }
                    JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST,
                            AppSettings.replaceHost("http://users.reader.example")
                                    + "/api/logs/put/" + uuid,
                            array, new LogSyncSuccessListener(owner), new LogSyncErrorListener(owner));

                    jsonArrayRequest.setRetryPolicy(ApiClient.shortRetryPolicy());
                    owner.volleyQueue.add(jsonArrayRequest);
                    // Starts a fresh list for the next batch; the queued request holds its own
                    // JSONArray.
                    logObjects = new ArrayList<>();
                }
            } while (cursor.moveToNext());

            // Sends the remainder. For example, 120 unsynced rows give two batches of 50 inside
            // the loop and one of 20 here, while exactly 100 rows leave nothing for this step.
            if (logObjects.size() > 0) {
                JSONArray array = new JSONArray();
                for (JSONObject json : logObjects) {
                    array.put(json);
                }
                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST,
                        AppSettings.replaceHost("http://users.reader.example")
                                + "/api/logs/put/" + uuid,
                        array, new LogSyncSuccessListener(owner), new LogSyncErrorListener(owner));

                jsonArrayRequest.setRetryPolicy(ApiClient.shortRetryPolicy());
                owner.volleyQueue.add(jsonArrayRequest);
            }
        }
        // Reached on both paths, including when the query found no rows.
        cursor.close();
    }
}
