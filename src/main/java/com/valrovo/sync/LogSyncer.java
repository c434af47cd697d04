/*
 * Starts log uploads. It keeps the context and the shared Volley queue that LogUploadThread and
 * its listeners read, and each startSync call starts a new upload thread.
 */
package com.valrovo.sync;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.valrovo.net.ApiClient;

public final class LogSyncer {

    RequestQueue volleyQueue;
    Context context;

    public LogSyncer(Context context) {
        this.context = context;
        volleyQueue = ApiClient.getInstance(context).getRequestQueue();
    }

    public final void startSync() {
        new LogUploadThread(this).start();
    }
}
