/*
 * Turns any Volley request error into a call to the RequestListener's onFailure, so the error
 * details are dropped; the stored UserManager is not used.
 */
package com.valrovo.user;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrovo.user.UserManager.RequestListener;

final class ErrorListener implements Response.ErrorListener {
	final UserManager userManager;
	final RequestListener listener;

	ErrorListener(UserManager userManager, RequestListener listener) {
		this.userManager = userManager;
		this.listener = listener;

	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		listener.onFailure();
	}

}
