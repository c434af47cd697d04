/*
 * Runnable that ResponseListener posts so that its RequestListener's onSuccess runs on the
 * manager's handler with the received JSON.
 */
package com.valrovo.user;

import org.json.JSONObject;

final class PostResponseTask implements Runnable {
	final ResponseListener responseListener;
	final JSONObject response;
	PostResponseTask(ResponseListener responseListener, JSONObject jsonObject) {
		this.responseListener = responseListener;
		response =jsonObject;
	}

	@Override
	public void run() {
		responseListener.listener.onSuccess(response);
	}
}
