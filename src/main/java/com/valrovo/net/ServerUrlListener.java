/*
 * Handles the server config JSON. It reads the zip, topics and download URLs plus a required
 * integer version and saves the URLs under the preference keys that readServerUrls and
 * fetchServerUrls read. It then reports the three URLs to the callback. Any failure, such as a
 * missing key or a response that is not a JSONObject, goes to onConfigError instead.
 */
package com.valrovo.net;

import android.content.SharedPreferences;

import com.android.volley.Response;

import org.json.JSONObject;

final class ServerUrlListener implements Response.Listener {
    final ApiClient owner;
    final SharedPreferences prefs;
    final ApiClient.ConfigCallback callback;

    ServerUrlListener(ApiClient owner, SharedPreferences prefs, ApiClient.ConfigCallback callback) {
        this.owner = owner;
        this.prefs = prefs;
        this.callback = callback;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject json = (JSONObject) response;
        try {
            String zipfile = json.getString("BookList_Zip");
            String baseUrl = json.getString("Topics_Url");
            String baseFileUrl = json.getString("Download_Url");
            int version = json.getInt("version");
            String flatImageUrls = null;
            String flatImageUrlSmall = null;
            // The image URLs are optional only as a pair: if FlatImage_1 exists but FlatImage_2
            // does not, the whole response fails before anything is saved.
            if (json.has("FlatImage_1")) {
                flatImageUrls = json.getString("FlatImage_1");
                flatImageUrlSmall = json.getString("FlatImage_2");
                prefs.edit().putString("flatImage", flatImageUrls)
                        .putString("flatImageSmall", flatImageUrlSmall)
                        .commit();
            }
            // Written only after every field has been read, so a failed parse stores no URLs. Once
            // baseurl is stored, fetchServerUrls stops asking the server.
            prefs.edit().putString("baseurl", baseUrl)
                    .putString("zipfileUrl", zipfile)
                    .putString("basefileurl", baseFileUrl)
                    .commit();
            // If the callback itself throws, the catch below also reports that exception through
            // onConfigError.
            callback.onConfigLoaded(baseUrl, baseFileUrl, zipfile);
        } catch (Exception ex) {
            callback.onConfigError(ex);
            ex.printStackTrace();
        }
    }
}
