/*
 * Process-wide holder of the signed-in user's session, name, email, credit and purchased ids, kept
 * in step with the "last_config.xml" shared preferences. It also issues account, review, comment
 * and purchase calls to the library server. Request methods that check their input report 3 to the
 * callback synchronously when a value is missing; otherwise they put the parameters in a URL query
 * and pass it to sendRequest. Successes travel through ResponseListener, a PostResponseTask on the
 * handler and ListenerAdapter to the caller's ResultCallback. Errors go from ErrorListener
 * straight to ListenerAdapter.
 */
package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrovo.net.ApiClient;
import com.valrovo.reader.gui.settings.AppSettings;
import com.valrovo.reader.gui.logic.DeviceInfo;
import com.valrovo.reader.gui.logic.ObjectSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserManager {
	/**
	 * Set to true by loadUser, setLoggedIn and a successful loadSavedSession; in this class it is
	 * read only by toString.
	 */
	private boolean loggedIn = false;
	public ArrayList<String> purchases;
	public String email;
	public String userName;
	public int credit;
	Context context;
	/**
	 * Server session token, appended as is to the session-based request URLs; null until restored
	 * or loaded, and again after logout.
	 */
	String session;
	/**
	 * Handler() binds to the looper of the thread that creates the singleton; ResponseListener
	 * posts successful responses through it.
	 */
	Handler handler = new Handler();

	public interface ResultCallback {
		/**
		 * 
		 * @param result
		 *            5 on success, 0 on network error, 3 on missing input,
		 *            4 on an unreadable response
		 * @param responseObject
		 *            json response
		 */
		public void onResult(int result, JSONObject responseObject);
	}

	private UserManager(Context context) {
		this.context = context;
	}

	private static UserManager instance = null;

	/**
	 * The Context from the first call is kept for the life of the process, and later calls ignore
	 * their argument. Because the method is synchronized, only one instance is created and
	 * restored from preferences.
	 */
	public static synchronized UserManager getInstance(Context context) {
		if (instance == null) {
			instance = new UserManager(context);
			instance.loadSavedSession();
		}
		return instance;
	}

	/**
	 * A null callback drops the request with no network call. Otherwise one ListenerAdapter is
	 * shared by the success and error wrappers, so either outcome ends in the same callback, with
	 * 5 or 0.
	 */
	final void sendRequest(final String url, final ResultCallback resultCallback) {
		if (resultCallback == null)
			return;
		final RequestListener listener = new ListenerAdapter(this,resultCallback);
		Response.ErrorListener errorListener = new ErrorListener(this,listener);
		Response.Listener<JSONObject> responseListener = new ResponseListener(this,listener);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, responseListener,
				errorListener);
		// The request is only queued here; the callback runs later, after this method has
		// returned.
		ApiClient.getInstance(context).getRequestQueue().add(jsonObjectRequest);
	}

	public final String getSession() {
		return session;
	}

	/**
	 * Writes synchronously with commit under the same "credit" key that CreditCallback, loadUser
	 * and loadSavedSession use.
	 */
	public final void setCredit(int credit) {
		this.credit = credit;
		final SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", 0);
		Editor editor = config.edit();
		editor.putInt("credit", this.credit).commit();

	}

	public final void addReview(final long bookId, final String review,
								final int rate, final ResultCallback resultCallback) throws UnsupportedEncodingException {
		// For example, a rate of -1 or a bookId of -1 gives 3 at once and sends nothing.
		if (review == null || review.equals("") || review.equals(" ") || bookId == -1 || rate < 0) {
			resultCallback.onResult(3, null);
			return;
		}
		String url = "http://www.library.example/index.php?r=soap/addreview&session="
				+ this.session + "&bookId=" + bookId + "&review=" + URLEncoder.encode(review, "utf-8")+ "&rate=" + rate;
		sendRequest(url, resultCallback);

	}

	public final void addComment(final long msgId, final String text , final ResultCallback resultCallback) throws UnsupportedEncodingException {
		// The device id is fetched before the text check and sent URL-encoded. The library id from
		// AppSettings goes with it, no session is sent, and the user is fixed as reader_anonymous.
		final String deviceId = DeviceInfo.getDeviceId(context);
		if (text == null || TextUtils.isEmpty(text))
		{
			resultCallback.onResult(3, null);
			return;
		}
		String url= "http://www.library.example/api/users.php?option=Msg&view=AddMsgCommentUser&user=reader_anonymous&libraryid="
					+ AppSettings.getBookId() + "&newsid=" + msgId
					+ "&review=" + URLEncoder.encode(text, "utf-8")
					+ "&deviceId=" + URLEncoder.encode(deviceId, "utf-8");
		sendRequest(url, resultCallback);
	}

	/**
	 * Builds and shows the user-info dialog and attaches a SaveClickListener, which does the
	 * validation and sends the request.
	 */
	public final void showUserInfoDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		int padding = 0;
		View v = View.inflate(activity, R.layout.dialog_userinfo, null);

		final EditText et_name = v.findViewById(R.id.editText1);

		final EditText et_tell = v.findViewById(R.id.editText2);
		final Button save = v.findViewById(R.id.reader_font_size_plus);
		final ProgressBar pb = v.findViewById(R.id.progressBar1);

		save.setText(activity.getString(R.string.information));
		builder.setView(v);
		final AlertDialog dialog = builder.create();
		// The animation style is set before show() so that it applies when the window first
		// appears.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.show();
		((ViewGroup) v.getParent()).setPadding(padding, padding, padding, padding);
		// The listener receives the dialog so that RegisterCallback can cancel it after a
		// successful save.
		save.setOnClickListener(new SaveClickListener(this,et_name,activity,
				pb,et_tell,dialog));

	}

	/**
	 * The caller's callback is wrapped in CreditCallback, so a successful reply updates the credit
	 * and login state before the caller sees it.
	 */
	public final void checkCredit(final ResultCallback resultCallback) {
		String url = "http://www.library.example/index.php?r=soap/checkcredit&session="
				+ this.session;
		ResultCallback requestListener = new CreditCallback(this, resultCallback);
		sendRequest(url, requestListener);
	}

	/**
	 * Keeps the name in memory and commits it under "name", the key that loadSavedSession
	 * restores.
	 */
	public final void setName(String name) {
		this.userName = name;
		final SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", 0);
		Editor editor = config.edit();
		editor.putString("name", this.userName).commit();

	}

	/**
	 * The package name is sent as the bookId parameter without URL encoding.
	 */
	public final void buyBook(final String packageName,
							  final ResultCallback resultCallback) {
		if (packageName == null) {
			resultCallback.onResult(3, null);
			return;
		}
		String url = "http://www.library.example/index.php?r=soap/buybook&session="
				+ this.session + "&bookId=" + packageName;
		sendRequest(url, resultCallback);

	}

	/**
	 * Both credentials are URL-encoded into the query; no session is sent.
	 */
	public final void login(final String email, final String pass,
							final ResultCallback resultCallback) throws UnsupportedEncodingException {
		if (email == null || pass == null) {
			resultCallback.onResult(3, null);
			return;
		}
		String url = "http://www.library.example/index.php?r=soap/login&username="
				+ URLEncoder.encode(email, "utf-8") + "&password=" + URLEncoder.encode(pass, "utf-8");
		sendRequest(url, resultCallback);

	}

	/**
	 * Only email and pass are checked for null. Tell is URL-encoded into the deviceId parameter.
	 */
	public final void register(final String email, final String pass,
							   final String Tell, final String name, final ResultCallback resultCallback)
			throws UnsupportedEncodingException {
		if (email == null || pass == null) {
			resultCallback.onResult(3, null);
			return;
		}
		String url = "http://www.library.example/index.php?r=soap/register&email="
				+ URLEncoder.encode(email, "utf-8") + "&password=" + URLEncoder.encode(pass, "utf-8") + "&deviceId="
				+ URLEncoder.encode(Tell, "utf-8") + "&name="
				+ URLEncoder.encode(name, "utf-8");
		sendRequest(url, resultCallback);

	}

	/**
	 * Replaces purchases with a new list sized to the array and saves its serialized form under
	 * "purchase". If serialization throws IOException, memory holds the new list while preferences
	 * keep the earlier value.
	 */
	public final void setPurchases(JSONArray jsonArray) {
		purchases = new ArrayList<String>(jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				purchases.add((String) jsonArray.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", 0);
		Editor editor = config.edit();
		try {
			editor.putString("purchase", ObjectSerializer.serialize(this.purchases))
					.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * loggedIn is set first and the fields are read in order. A missing key, including a missing
	 * "purchase" array, throws JSONException out of this method before anything is saved, though
	 * fields already read stay set.
	 */
	public final void loadUser(final JSONObject jsonObject) throws JSONException {
		final SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", 0);
		this.loggedIn = true;
		session = jsonObject.getString("session");
		userName = jsonObject.getString("name");
		credit = jsonObject.getInt("credit");
		email = jsonObject.getString("email");
		// Stays empty, and is saved as empty, if serialization throws IOException.
		String purchases = "";
		try {

			JSONArray array = jsonObject.getJSONArray("purchase");
			this.purchases = new ArrayList<String>(array.length());
			for (int i = 0; i < array.length(); i++) {

				this.purchases.add((String) array.get(i));
			}
			purchases = ObjectSerializer.serialize(this.purchases);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Editor editor = config.edit();
		// All five values are written in one commit under the keys that loadSavedSession reads
		// back.
		editor.putString("session", this.session)
				.putString("name", this.userName).putInt("credit", this.credit)
				.putString("purchase", purchases).putString("email", this.email)
				.commit();

	}

	public final void setLoggedIn() {
		this.loggedIn = true;
	}

	/**
	 * Sends only the encoded email; no session is involved.
	 */
	public final void resetPassword(final String email, final ResultCallback resultCallback) throws UnsupportedEncodingException {
		if (email == null) {
			resultCallback.onResult(3, null);
			return;
		}
		String url = "http://www.library.example/index.php?r=soap/resetPass&email="
				+ URLEncoder.encode(email, "utf-8");
		sendRequest(url, resultCallback);
	}

	public final void activateUser(final String id, final String puzzle,
								   final ResultCallback resultCallback) throws UnsupportedEncodingException {
		if (id == null || puzzle == null) {
			resultCallback.onResult(3, null);
			return;
		}
		String url = "http://www.library.example/index.php?r=soap/activeuser&id="
				+ URLEncoder.encode(id, "utf-8") + "&puzzle=" + URLEncoder.encode(puzzle, "utf-8");
		sendRequest(url, resultCallback);

	}

	public final void isActiveUser(final String id, final String pass,
								   final ResultCallback resultCallback) throws UnsupportedEncodingException {
		if (id == null || pass == null) {
			resultCallback.onResult(3, null);
			return;
		}
		String url = "http://www.library.example/index.php?r=soap/isActiveUser&id="
				+ URLEncoder.encode(id, "utf-8") + "&pass=" + URLEncoder.encode(pass, "utf-8");
		sendRequest(url, resultCallback);
	}

	/**
	 * If session and email are already in memory it returns true without reading preferences.
	 * Otherwise it restores the fields only when a "session" key exists, and returns true only if
	 * both session and email come back non-null.
	 */
	public final boolean loadSavedSession() {
		if (session != null && email != null){
			this.loggedIn=true;
			return true;
		}
		final SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", 0);
		if (config.contains("session")) {
			session = config.getString("session", null);
			userName = config.getString("name", null);
			credit = config.getInt("credit", 0);
			email = config.getString("email", null);

			try {
				// The cast expects the value that setPurchases or loadUser wrote, a serialized
				// ArrayList of strings.
				this.purchases = (ArrayList<String>) ObjectSerializer.deserialize(config.getString(
						"purchase", ""));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (session != null && email != null) {
				this.loggedIn = true;
				return true;
			}

		}

		return false;
	}

	/**
	 * Removes four keys and clears the matching fields. The "purchase" key, the purchases list and
	 * loggedIn are not touched. With "session" gone, a later loadSavedSession returns false.
	 */
	public final void logout() {
		final SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", 0);
		config.edit().remove("session").remove("name").remove("email")
				.remove("credit").commit();
		userName = null;
		session = null;
		email = null;
		credit = 0;
	}

	/**
	 * Sends the current session together with both URL-encoded passwords.
	 */
	public final void changePassword(final String oldPass, final String newPass,
									 final ResultCallback resultCallback) throws UnsupportedEncodingException {
		if (oldPass == null || newPass == null) {
			resultCallback.onResult(3, null);
			return;
		}
		String url = "http://www.library.example/index.php?r=soap/changePass&session="
				+ this.session + "&oldPass=" + URLEncoder.encode(oldPass, "utf-8") + "&newPass=" + URLEncoder.encode(newPass, "utf-8");
		sendRequest(url, resultCallback);

	}

	@Override
	public final String toString() {
		String strr = "[User] ";
		strr += "name: " + this.userName;
		strr += " email: " + this.email;
		strr += " Credit: " + this.credit;
		strr += " isLogin: " + this.loggedIn;
		strr += " purchase : ";
		if (this.purchases != null)
			for (String p : this.purchases) {
				strr += " " + p;
			}
		return strr;
	}

	/**
	 * Two-outcome listener used inside the request chain; ListenerAdapter turns it into
	 * ResultCallback codes.
	 */
	public interface RequestListener {
		void onSuccess(JSONObject jsonObject);
		void onFailure();
	}
}
