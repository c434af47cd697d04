/*
 * Volley error listener that passes any error from the server config request straight to the
 * callback's onConfigError.
 */
package com.valrovo.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ServerErrorListener
		implements Response.ErrorListener {
	final ApiClient owner;
	final ApiClient.ConfigCallback callback;

	ServerErrorListener(ApiClient owner, ApiClient.ConfigCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		callback.onConfigError(error);
	}
}
