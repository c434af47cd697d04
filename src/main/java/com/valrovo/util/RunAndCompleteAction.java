/*
 * Observable source that runs a task on subscription, then emits one empty string and completes;
 * the value only marks that the task finished.
 */
package com.valrovo.util;

import rx.Observable;
import rx.Subscriber;

final class RunAndCompleteAction implements Observable.OnSubscribe {

    final Runnable runnable;

    RunAndCompleteAction(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void call(Object o) {
        Subscriber subscriber = (Subscriber) o;

        runnable.run();
        subscriber.onNext("");
        subscriber.onCompleted();
    }
}
