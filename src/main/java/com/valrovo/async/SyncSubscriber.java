/*
 * Subscriber that, on each completion, counts the label changes still pending and resubmits a
 * label sync task to the owner's executor, passing itself to the new task. Once nothing is pending
 * or the limit is reached, it emits one empty string downstream and completes. Values passed to
 * onNext are dropped, and errors go straight downstream.
 */
package com.valrovo.async;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.database.LibraryDatabase;

import rx.Subscriber;

final class SyncSubscriber
		extends Subscriber
{
	final SyncManager owner;
	final Subscriber downstream;
	/**
	 * Counts the runs submitted so far; it is compared against the limit of 15 in onCompleted.
	 */
	int attempts = 0;

	SyncSubscriber(SyncManager owner, Subscriber downstream) {
		super();
		this.owner = owner;
		this.downstream = downstream;
	}

	@Override
	public final void onCompleted() {
		SQLiteDatabase db = LibraryDatabase.getDefaultInstance().getDatabase();
		// Counts labels whose version row of table_type 5 is modified or missing. To that it adds
		// version rows of that type with modified = 2.
		long pending = DatabaseUtils.longForQuery(db, "select count(*) from (select _id from labels h left join versions v on h._id = v.id and v.table_type = 5 where v.modified > 0 or v.version is null union all select id from versions where modified = 2 and table_type = 5)", null);
		// Sync at least once, then keep going while label changes are pending (at most 15 runs)
		if (pending > 0L && attempts < 15 || attempts == 0) {
			attempts = attempts + 1;
			owner.executor.submit(owner.new SyncTask(this, new LabelSync(), owner.callback));
			return;
		}
		downstream.onNext("");
		downstream.onCompleted();
	}

	@Override
	public final void onNext(Object unused) {
	}

	@Override
	public final void onError(Throwable error) {
		downstream.onError(error);
	}
}
