/*
 * Runnable that hands the exception captured at construction to the sync task's listener through
 * onError when it runs.
 */
package com.valrovo.async;

final class FailureNotifier
	implements Runnable
{
	final SyncManager.SyncTask callback;
	final Exception error;

	FailureNotifier(SyncManager.SyncTask callback, Exception error) {
		this.callback = callback;
		this.error = error;
	}

	public final void run()
	{
		callback.listener.onError(error);
	}
}
