/*
 * Receives Volley's successful JSON response and passes it on by posting a PostResponseTask to the
 * UserManager's Handler, so onSuccess runs on that handler's looper thread.
 */
package com.valrovo.user;

import com.android.volley.Response;
import com.valrovo.user.UserManager.RequestListener;

import org.json.JSONObject;

final class ResponseListener implements Response.Listener<JSONObject> {
	final UserManager userManager;
	final RequestListener listener;
	ResponseListener(UserManager userManager, RequestListener listener) {
		this.userManager = userManager;
		this.listener = listener;
	}

	@Override
	public void onResponse(JSONObject jsonObject) {
		// deliver the response through the manager's handler
		userManager.handler.post(new PostResponseTask(this,jsonObject));
	}
}
