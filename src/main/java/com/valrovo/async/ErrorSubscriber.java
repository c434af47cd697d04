/*
 * An Rx subscriber that ignores values and completion; on error it reports the throwable as an
 * ApiClient.ServerException and prints its stack trace.
 */
package com.valrovo.async;

import com.valrovo.net.ApiClient;

import rx.Subscriber;

final class ErrorSubscriber extends Subscriber
{
	final  SyncManager manager;

	ErrorSubscriber(final SyncManager manager)
	{
		this.manager = manager;
	}

	public final void onCompleted()
	{
	}

	public final void onNext(final Object o)
	{
	}

	public final void onError(final Throwable t)
	{
		new ApiClient.ServerException(t).report();
		t.printStackTrace();
	}
}
