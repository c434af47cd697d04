/*
 * Maps the two RequestListener outcomes onto ResultCallback codes: a failure becomes 0 with no
 * response, and a success becomes 5 carrying the JSON object.
 */
package com.valrovo.user;

import com.valrovo.user.UserManager.RequestListener;
import com.valrovo.user.UserManager.ResultCallback;

import org.json.JSONObject;

final class ListenerAdapter implements RequestListener{
	final UserManager userManager;
	final ResultCallback callback;
	ListenerAdapter(UserManager userManager, ResultCallback resultCallback) {
		this.userManager=userManager;
		callback=resultCallback;
	}

	@Override
	public void onFailure() {
		callback.onResult(0, null);
	}

	@Override
	public void onSuccess(JSONObject jsonObject) {
		callback.onResult(5, jsonObject);
	}
}
