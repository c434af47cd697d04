/*
 * An OnSubscribe that, for each subscriber, submits a SyncTask for its one table to the manager's
 * executor, along with the manager's syncQueue.
 */
package com.valrovo.async;

import rx.Observable;
import rx.Subscriber;

final class SubmitAction implements Observable.OnSubscribe
{
	final SyncManager manager;

	final SyncTable     table;

	SubmitAction(SyncManager manager, SyncTable table)
	{
		this.manager = manager;
		this.table = table;
	}

	public final void call(final Object subscriber)
	{
		manager.executor.submit(manager.new SyncTask((Subscriber)subscriber, table, manager.syncQueue));
	}
}
