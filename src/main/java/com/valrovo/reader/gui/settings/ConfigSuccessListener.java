/*
 * Caches a fetched config on the loader with the fetch time, then answers waiting listeners.
 */
package com.valrovo.reader.gui.settings;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * A raw Listener, so the response arrives as Object and is cast back.
 */
final class ConfigSuccessListener implements Response.Listener {
    final AppSettings.ServerConfigLoader loader;

    ConfigSuccessListener(AppSettings.ServerConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject config = (JSONObject) response;
        this.loader.cachedConfig = config;
        this.loader.lastConfig = config;
        this.loader.lastFetchTime = System.currentTimeMillis();
        this.loader.notifyPending();
    }
}
