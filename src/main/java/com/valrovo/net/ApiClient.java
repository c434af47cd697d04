/*
 * Process-wide network helper built on Volley: a lazily created singleton owns one started request
 * queue and a bitmap loader backed by an in-memory cache. Server URLs are kept in the default
 * shared preferences. fetchServerUrls answers from them when a base URL is stored; otherwise it
 * loads the server configuration, whose listener saves the values before calling back.
 * observeServerUrls wraps that call as an Observable, and ServerException turns a Volley error
 * body into a message shown to the user.
 */
package com.valrovo.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.gui.settings.AppSettings;
import com.valrovo.sync.UserSession;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public final class ApiClient
{
	private static ApiClient instance;
	/**
	 * Set only by the constructor. readServerUrls and getRequestQueue read it, so getInstance must
	 * have run before either is used.
	 */
	private static Context appContext;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private ApiClient(Context context)
	{
		appContext = context;
		// The context is stored first because getRequestQueue reads appContext for the cache
		// directory.
		RequestQueue volleyQueue = getRequestQueue();
		this.requestQueue = volleyQueue;
		this.imageLoader = new ImageLoader(volleyQueue, new ImageCache(this));
	}

	/**
	 * Builds the exception from the error body and immediately shows its message through report,
	 * which may also log the user out.
	 */
	public static ServerException toServerException(VolleyError error) {
		ServerException exception = new ServerException(error);
		exception.report();
		return exception;
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance. The context of the
	 * first call is the one kept; contexts passed later are ignored.
	 */
	public static synchronized ApiClient getInstance(Context context)
	{
		if (instance == null) {
			instance = new ApiClient(context);
		}
		return instance;
	}

	public static DefaultRetryPolicy shortRetryPolicy() {
		// 60-second timeout with no retries (max retries 0, backoff multiplier 1).
		return new DefaultRetryPolicy(60000, 0, 1.0F);
	}

	public static DefaultRetryPolicy longRetryPolicy() {
		// Same as the short policy but with a 120-second timeout.
		return new DefaultRetryPolicy(120000, 0, 1.0F);
	}

	/**
	 * Reads the saved URLs without any network call. It returns null when no base URL is stored,
	 * so callers must treat null as not yet configured; the other four values may each still be
	 * null.
	 */
	public static ServerUrls readServerUrls() {
		String baseUrl = PreferenceManager.getDefaultSharedPreferences(appContext).getString("baseurl", null);
		if (TextUtils.isEmpty(baseUrl)) {
			return null;
		}
		String zipFileUrl = PreferenceManager.getDefaultSharedPreferences(appContext).getString("zipfileUrl", null);
		String baseFileUrl = PreferenceManager.getDefaultSharedPreferences(appContext).getString("basefileurl", null);
		String flatImage = PreferenceManager.getDefaultSharedPreferences(appContext).getString("flatImage", null);
		String flatImageSmall = PreferenceManager.getDefaultSharedPreferences(appContext).getString("flatImageSmall", null);
		ServerUrls urls = new ServerUrls(baseUrl, baseFileUrl, zipFileUrl);
		urls.flatImage = flatImage;
		urls.flatImageSmall = flatImageSmall;
		return urls;
	}

	/**
	 * Creates and starts the queue on the first call, with a 20971520-byte (20 MiB) disk cache in
	 * the app cache directory and an HttpURLConnection-based stack. Later calls return the same
	 * queue.
	 */
	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			DiskBasedCache diskBasedCache = new DiskBasedCache(appContext.getCacheDir(), 20971520);
			BasicNetwork network = new BasicNetwork(new HurlStack());
			requestQueue = new RequestQueue(diskBasedCache, network);
			requestQueue.start();
		}

		return requestQueue;
	}

	public void addToQueue(JsonObjectRequest request) {
		// Every request added here gets the short policy, replacing any policy the caller set.
		request.setRetryPolicy(shortRetryPolicy());
		getRequestQueue().add(request);
	}

	/**
	 * Answers synchronously from preferences when a base URL is stored. Otherwise the callback
	 * fires later from the config loader's response or error listener. The image URLs are never
	 * passed to the callback.
	 */
	public void fetchServerUrls(ConfigCallback callback) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		String baseUrl = prefs.getString("baseurl", null);
		if (TextUtils.isEmpty(baseUrl)) {
			Response.Listener listener = new ServerUrlListener(this, prefs, callback);
			Response.ErrorListener errorListener = new ServerErrorListener(this, callback);
			AppSettings.ServerConfigLoader.getInstance().load(listener, errorListener);
		} else {
			String zipFileUrl = prefs.getString("zipfileUrl", null);
			String baseFileUrl = prefs.getString("basefileurl", null);
			callback.onConfigLoaded(baseUrl, baseFileUrl, zipFileUrl);
			return;
		}
	}

	/**
	 * Each subscription starts a fresh fetchServerUrls, and the subscriber gets one ServerUrls and
	 * then completion, or an error. The emitted value has no image URLs.
	 */
	public Observable<ServerUrls> observeServerUrls() {
		return Observable.create(new ServerUrlsOnSubscribe(this));
	}

	/**
	 * Subscriber whose callbacks all do nothing, so subclasses override only what they need;
	 * errors are ignored unless onError is overridden.
	 */
	public static class DefaultSubscriber<T> extends Subscriber<T>
{

		@Override
		public void onCompleted()
		{
		}

		@Override
		public void onError(Throwable e)
		{
		}

		@Override
		public void onNext(T t)
		{
		}

	}

	/**
	 * Not a Throwable: it holds the fields parsed from a server error body and exposes a
	 * user-facing message and a type code.
	 */
	public final static class ServerException {
		/**
		 * Values compared with the body's type field; in this class only TYPE_RELOAD changes
		 * behaviour, in report.
		 */
		public static int TYPE_NONE = 0;
		public static int TYPE_RELOAD = 1;
		public static int TYPE_RETRY = 2;
		private String message;
		private String stack;
		private String exceptionMessage;
		private String rawBody;
		private int type ;

		public ServerException(VolleyError error) {
			parseBody(error);
		}
		public ServerException(Throwable e){
			// Expects a throwable whose cause is a VolleyError.
			parseBody((VolleyError) e.getCause());
		}

		/**
		 * Reads the response body as UTF-8 JSON and takes message, type, stack and
		 * exceptionMessage in that order. On any failure, such as no network response, a non-JSON
		 * body or a missing key, parsing stops at that point. Fields not yet read keep their
		 * defaults, so type stays 0 (TYPE_NONE). The values are then printed to standard output.
		 */
		private void parseBody(VolleyError e) {
			try {
				rawBody = new String(e.networkResponse.data, "UTF-8");
				JSONObject obj = new JSONObject(rawBody);
				message = obj.getString("message");
				type = obj.getInt("type");
				stack = obj.getString("stack");
				exceptionMessage = obj.getString("exceptionMessage");
			} catch (Exception ex) {
			}
			System.out.println(String.format("### [LohedanaException] type = %s message = %s exceptionMessage = %s", type, message, exceptionMessage));
			System.out.println(String.format("### [LohedanaException] stack= %s", stack));
			System.out.println(String.format("### [LohedanaException] data= %s", rawBody));
		}

		public String getMessage() {
			// A fixed fallback text is used when the server gave no message, which includes bodies
			// that could not be parsed.
			if (TextUtils.isEmpty(this.message)){
				return "\u0645\u0634\u06a9\u0644!!! \u0644\u0637\u0641\u0627 \u0686\u0646\u062f \u062f\u0642\u06cc\u0642\u0647 \u062f\u06cc\u06af\u0631 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f";
			}
			return this.message;
		}

		public int getType() {
			return this.type;
		}

		/**
		 * Shows the message as a long toast; type 1 (TYPE_RELOAD) also logs the user out.
		 */
		public void report() {
			// Uses the application context, so no activity is needed to show the toast.
			Toast.makeText(MainApplication.context, getMessage(), Toast.LENGTH_LONG).show();
			if (getType() == TYPE_RELOAD) {
				new UserSession(MainApplication.context).logout();
			}
		}
	}

	public interface ConfigCallback {
		void onConfigLoaded(String baseUrl, String baseFileUrl, String zipFileUrl);

		void onConfigError(Throwable e);
	}

	/**
	 * Plain mutable holder. The constructor leaves the two image fields null, and readServerUrls
	 * fills them from preferences.
	 */
	public final static class ServerUrls {
		public String baseUrl;
		public String baseFileUrl;
		public String zipFileUrl;
		public String flatImage;
		public String flatImageSmall;

		public ServerUrls(String baseUrl, String baseFileUrl, String zipFileUrl) {
			this.baseUrl = baseUrl;
			this.baseFileUrl = baseFileUrl;
			this.zipFileUrl = zipFileUrl;
		}
	}
}
