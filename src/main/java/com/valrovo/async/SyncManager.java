package com.valrovo.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.nineoldandroids.animation.ValueAnimator;
import com.valrovo.net.ApiClient;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.database.LibraryDatabase;
import com.valrovo.sync.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

/**
 * Sends each sync table's local changes to the server and applies what other clients changed, one
 * table at a time on a single background thread.
 */
public final class SyncManager {
	/**
	 * The signed-in user's uuid is appended to this for each request.
	 */
	public static final String SYNC_URL = "http://www.library.example/api/sync/";
	private static SyncManager instance;

	/**
	 * Notifications and the end-of-task step are posted through this to the main thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so the queued tables sync one at a time in the order they were queued; reset()
	 * swaps in a new executor.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	// Messages of queued tasks reach the status bar on the main thread through MessageRunnable.
	final Callback syncQueue = new QueueCallback();
	// The books screen's status bar; null while no screen shows it.
	public Callback callback;

	/**
	 * Synchronized so that two threads asking at once still get the same instance.
	 */
	public static synchronized SyncManager getInstance() {
		if (instance == null) {
			instance = new SyncManager();
		}
		return instance;
	}

	/** Marks a synced row as changed, so the next sync sends it; rows never synced are sent anyway. */
	public static void recordChange(Context context, int tableType, int id) {
		// Modified flags: 0 synced, 1 changed, 2 deleted. A row already marked deleted stays
		// deleted; a later edit does not turn it back into a change.
		LibraryDatabase.getInstance(context).getDatabase().execSQL("update versions set modified = 1 where table_type = ? and id = ? and modified != 2",
				new Object[] { tableType, id });
	}

	/** Marks a synced row as deleted, so the next sync sends the deletion; a row never synced is just gone. */
	public static void recordDeletion(Context context, int tableType, int id) {
		LibraryDatabase.getInstance(context).getDatabase().execSQL("update versions set modified = 2 where table_type = ? and id = ?",
				new Object[] { tableType, id });
	}

	/** A row this same client created is already here under its local id, so it is not inserted again. */
	public static boolean shouldSkipInsert(int clientId, String createdAt, int serverId, int tableType, int version, String tableName) {
		// Only the client id decides; the other arguments are not read here.
		return clientId == getClientId(MainApplication.appContext);
	}

	/**
	 * Synchronized so that two first calls cannot each pick and store a different id.
	 */
	static synchronized int getClientId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int clientId = prefs.getInt("sync_client_id", 0);
		if (clientId == 0) {
			// nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, and the +1 shifts that to 1 to
			// MAX_VALUE - 1. The id is never 0, so a stored 0 can only mean "none chosen yet".
			clientId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
			// commit() writes at once, so the id is stored before any request carries it.
			prefs.edit().putInt("sync_client_id", clientId).commit();
		}
		return clientId;
	}

	/**
	 * The name must be a SyncTable class with a public no-argument constructor; a class that
	 * cannot be loaded or created ends in IllegalArgumentException.
	 */
	public void requestSync(String syncTableClassName) {
		try {
			SyncTable table = (SyncTable) Class.forName(syncTableClassName).newInstance();
			Observable.create(new SubmitAction(this, table)).subscribe(new ErrorSubscriber(this));
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(syncTableClassName, e);
		}
	}

	/**
	 * Syncs every table, the higher priority first (books before the rows that point at them); the
	 * note-label links follow the labels and the notes.
	 */
	public void syncAll() {
		List<SyncTable> tables = Arrays.<SyncTable>asList(new BookSync(), new FavBookSync(), new HighlightSync(), new NoteSync(), new SearchSync());
		Collections.sort(tables, new Comparator<SyncTable>() {
			public int compare(SyncTable a, SyncTable b) {
				// Descending order. The subtraction needs priorities small enough that their
				// difference cannot overflow.
				return b.getPriority() - a.getPriority();
			}
		});
		for (SyncTable table : tables) {
			// Each table is created again from its class name, so every request gets a fresh
			// instance.
			requestSync(table.getClass().getName());
		}
		// concatWith starts the note-label sync only after the first observable completes.
		Observable.create(new SubscribeAction(this)).concatWith(Observable.create(new SubmitAction(this, new NotesLabelSync()))).subscribe(new ErrorSubscriber(this));
	}

	/** Syncs the labels until none is pending, then completes the subscriber. */
	public void attach(Subscriber subscriber) {
		new SyncSubscriber(this, subscriber).onCompleted();
	}

	/** Drops the queued syncs and this device's client id (the next user's rows are new to it). */
	public synchronized void reset() {
		// shutdownNow interrupts the task that is running and drops the queued ones. Only syncs
		// requested after this run, on the new executor.
		executor.shutdownNow();
		executor = Executors.newSingleThreadExecutor();
		// Without the stored id, the next getClientId picks a new one.
		PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).edit().remove("sync_client_id").commit();
	}

	/** Shows a sync progress message. */
	public interface Callback {
		void showText(String text);
	}

	final class QueueCallback implements Callback {
		public void showText(String text) {
			// showText may be called from the sync thread, so the message is posted to the main
			// thread.
			handler.post(new MessageRunnable(SyncManager.this, MainApplication.appContext.getString(R.string.sync_message), text));
		}
	}

	/** The books screen's status bar: slides in with each message and out once the syncs are quiet. */
	public static final class StatusBar implements Callback, Runnable {
		final View slideView;
		final TextView textView;
		final TextHolder textHolder = new TextHolder(this);
		final SlideHolder slideHolder = new SlideHolder(this);
		final Handler handler = new Handler(Looper.getMainLooper());

		public StatusBar(View slideView, TextView textView) {
			this.slideView = slideView;
			this.textView = textView;
			// The offset is the screen width, so the bar starts fully off-screen to the left.
			slideHolder.offset = slideView.getResources().getDisplayMetrics().widthPixels;
			slideView.setTranslationX(-slideHolder.offset);
		}

		public void showText(String text) {
			handler.post(new SetTextRunnable(textHolder, SyncManager.getInstance(), text));
			handler.post(slideHolder);
			// Each message restarts the timer. The bar slides out 3 s after the last message, not
			// the first.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 3000);
		}

		// Slides out when no message came for a while.
		public void run() {
			// Only a fully shown bar slides out.
			if (slideHolder.state == SlideState.SHOWN) {
				slideHolder.animate(new SlideOutUpdateListener(slideHolder));
			}
		}
	}

	static final class TextHolder {
		final StatusBar owner;

		TextHolder(StatusBar owner) {
			this.owner = owner;
		}
	}

	static final class SlideHolder implements Runnable {
		final StatusBar owner;
		SlideState state = SlideState.HIDDEN;
		float offset;

		SlideHolder(StatusBar owner) {
			this.owner = owner;
		}

		// Slides in unless already shown or on the way in.
		public void run() {
			// A bar on its way out is brought back in.
			if (state == SlideState.HIDDEN || state == SlideState.HIDING) {
				animate(new SlideInUpdateListener(this));
			}
		}

		void animate(ValueAnimator.AnimatorUpdateListener listener) {
			// The listener receives a fraction from 0 to 1 over 300 ms.
			ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(300);
			animator.addUpdateListener(listener);
			animator.start();
		}
	}

	enum SlideState { SHOWN, SHOWING, HIDDEN, HIDING }

	/**
	 * Sends the table's changes with its last version, links the server ids of new rows, applies
	 * the other clients' rows and deletions and stores the new version.
	 */
	final class SyncTask implements Runnable {
		final Subscriber listener;
		final SyncTable table;
		final Callback status;

		SyncTask(Subscriber listener, SyncTable table, Callback status) {
			this.listener = listener;
			this.table = table;
			this.status = status;
		}

		public void run() {
			Context context = MainApplication.appContext;
			String uuid = UserSession.getUuid(context);
			// With no session nothing is sent, but the task still ends through the same
			// main-thread step as a finished sync.
			if (!new UserSession(context).isLoggedIn() || uuid == null) {
				handler.post(new UpdateCommitRunnable(this));
				return;
			}
			if (status != null) {
				status.showText(table.getTableName());
			}
			int type = table.getTableType();
			// One stored version per table type, for example "version_table_3". It is 0 before
			// that table's first sync.
			String versionKey = "version_table_" + type;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SQLiteDatabase db = LibraryDatabase.getInstance(context).getDatabase();
			JSONObject response;
			JSONArray sent = new JSONArray();
			try {
				Cursor cursor = table.queryChanges(db);
				while (cursor.moveToNext()) {
					JSONArray data = new JSONArray();
					// Columns 0 to 3 are bookkeeping (0 holds the modified flag, 3 the id). The
					// row's own values start at column 4 and go as strings, with nulls as JSON
					// null.
					for (int i = 4; i < cursor.getColumnCount(); i++) {
						data.put(cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
					}
					sent.put(new JSONObject().put("id", cursor.getInt(3)).put("modified", cursor.getInt(0)).put("data", data));
				}
				cursor.close();
				JSONObject body = new JSONObject().put("client_id", getClientId(context)).put("table_type", type)
						.put("version", prefs.getInt(versionKey, 0)).put("rows", sent);
				// get() blocks this background thread until Volley answers. This must not run on
				// the main thread, where Volley delivers its responses.
				RequestFuture<JSONObject> future = RequestFuture.newFuture();
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, SYNC_URL + uuid, body, future, future);
				request.setRetryPolicy(ApiClient.shortRetryPolicy());
				// Tying the request to the future lets cancelling the future cancel the request.
				future.setRequest(request);
				ApiClient.getInstance(context).getRequestQueue().add(request);
				// A timeout or a request error throws here and is handled below.
				response = future.get(60, TimeUnit.SECONDS);
			} catch (Exception e) {
				// Nothing has been written locally yet, so the stored version is unchanged and the
				// same rows go again on the next sync.
				handler.post(new ErrorNotifier(this, e));
				return;
			}
			try {
				int version = response.getInt("version");
				JSONArray ids = response.getJSONArray("ids");
				// Each entry is a pair. Its first number is negated and stored with the second and
				// the new version.
				for (int i = 0; i < ids.length(); i++) {
					SyncVersions.insertVersion(type, -ids.getJSONArray(i).getInt(0), ids.getJSONArray(i).getInt(1), version);
				}
				// The server has taken the sent rows. Deleted ones lose their versions entry, and
				// changed ones are marked synced (0), matched by the id they were sent with.
				for (int i = 0; i < sent.length(); i++) {
					JSONObject row = sent.getJSONObject(i);
					String[] args = { String.valueOf(type), String.valueOf(row.getInt("id")) };
					if (row.getInt("modified") == 2) {
						db.execSQL("delete from versions where table_type = ? and server_id = ?", args);
					} else {
						db.execSQL("update versions set modified = 0 where table_type = ? and server_id = ?", args);
					}
				}
				// Rows handed back (a highlight before its book, a label before its parent) are
				// retried while that resolves some; what stays is fetched again next time.
				List<JSONObject> pending = new ArrayList<>();
				JSONArray rows = response.getJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) {
					pending.add(rows.getJSONObject(i));
				}
				// Starting at MAX_VALUE makes the first pass always run. Passes stop when none is
				// left or a pass resolves nothing; for example 5 pending, then 2, then 2 again
				// stops.
				int before = Integer.MAX_VALUE;
				while (!pending.isEmpty() && pending.size() < before) {
					before = pending.size();
					List<JSONObject> handedBack = new ArrayList<>();
					for (JSONObject row : pending) {
						// A non-null result means the row could not be applied yet, so it is kept
						// for the next pass.
						if (table.applyRemote(row.getJSONArray("data"), db, row.getInt("id"), row.getInt("version"), row.getInt("client_id"), row.getString("created_at")) != null) {
							handedBack.add(row);
						}
					}
					pending = handedBack;
				}
				for (JSONObject row : pending) {
					// The version drops to just below the oldest row left over, so the next sync
					// fetches it again. For example, version 50 with a row at 42 left stores 41.
					version = Math.min(version, row.getInt("version") - 1);
				}
				table.deleteRemote(db, response.getJSONArray("deleted"));
				// Stored last, so a failure anywhere above keeps the old version.
				prefs.edit().putInt(versionKey, version).commit();
			} catch (Exception e) {
				handler.post(new FailureNotifier(this, e));
				return;
			}
			handler.post(new UpdateCommitRunnable(this));
		}
	}
}
