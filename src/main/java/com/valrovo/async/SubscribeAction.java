/*
 * An OnSubscribe that hands each subscriber to the manager's attach method.
 */
package com.valrovo.async;

import rx.Observable;
import rx.Subscriber;

final class SubscribeAction implements Observable.OnSubscribe
{
	final SyncManager manager;

	SubscribeAction(final SyncManager manager)
	{
		this.manager = manager;
	}

	public final void call(final Object subscriber)
	{
		this.manager.attach((Subscriber)subscriber);
	}
}
