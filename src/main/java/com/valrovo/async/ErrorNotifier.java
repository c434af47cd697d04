/*
 * Runnable that, when run, passes the exception it was built with to the given sync task's
 * listener through onError.
 */
package com.valrovo.async;

final class ErrorNotifier
	implements Runnable
{
	final SyncManager.SyncTask callback;
	final Exception error;

	ErrorNotifier(SyncManager.SyncTask callback, Exception error) {
		this.callback = callback;
		this.error = error;
	}

	public final void run()
	{
		callback.listener.onError(error);
	}
}
