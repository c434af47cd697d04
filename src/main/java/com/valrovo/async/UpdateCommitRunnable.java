/*
 * Runnable that sends the task's listener a message naming the task's table and then signals
 * completion.
 */
package com.valrovo.async;

final class UpdateCommitRunnable
	implements Runnable
{
	final SyncManager.SyncTask callback;

	UpdateCommitRunnable(SyncManager.SyncTask callback) {
		this.callback = callback;
	}

	public final void run()
	{
		callback.listener.onNext(" CustomRunnable Run(update - commit) " + callback.table.getTableName());
		callback.listener.onCompleted();
	}
}
