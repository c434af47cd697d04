/*
 * Wraps the callback of a credit check. On result 5 it marks the user logged in, copies the
 * response's integer "credit" into the manager and the saved preferences, and then forwards the
 * result unchanged.
 */
package com.valrovo.user;

import android.content.SharedPreferences;

import com.valrovo.user.UserManager.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class CreditCallback implements ResultCallback {
	final UserManager userManager;
	final ResultCallback callback;
	CreditCallback(UserManager userManager, ResultCallback resultCallback) {
		this.userManager=userManager;
		callback=resultCallback;
	}

	@Override
	public void onResult(int result, JSONObject jsonObject) {
		if (result == 5) {
			final SharedPreferences config = userManager.context.getSharedPreferences(
					"last_config.xml", 0);
			try {
				userManager.setLoggedIn();
				userManager.credit = jsonObject.getInt("credit");

				config.edit().putInt("credit", userManager.credit).commit();
			} catch (JSONException e1) {
				e1.printStackTrace();
				// The early return stops the caller from also getting 5 for a response that has no
				// readable credit.
				callback.onResult(4, jsonObject);
				return;
			}
		}
		callback.onResult(result, jsonObject);
	}
}
