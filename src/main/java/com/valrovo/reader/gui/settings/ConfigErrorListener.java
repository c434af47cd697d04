/*
 * Stores a failed config fetch on the loader and passes it to the waiting error listeners.
 */
package com.valrovo.reader.gui.settings;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ConfigErrorListener implements Response.ErrorListener {
    final AppSettings.ServerConfigLoader loader;

    ConfigErrorListener(AppSettings.ServerConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        // Stored before notifyPending, which hands lastError to each listener.
        this.loader.lastError = error;
        this.loader.notifyPending();
    }
}
