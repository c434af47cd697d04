/*
 * Handles a failed log upload by printing the error. Nothing is marked synced, so those rows stay
 * pending and the next sync sends them again.
 */
package com.valrovo.sync;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class LogSyncErrorListener implements Response.ErrorListener {

    final LogSyncer owner;

    LogSyncErrorListener(LogSyncer owner) {
        this.owner = owner;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        System.out.println("### error = " + error);
    }
}
