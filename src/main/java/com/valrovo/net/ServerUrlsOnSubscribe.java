/*
 * Subscription hook for observeServerUrls: each subscriber starts its own fetchServerUrls and
 * receives the result through a ConfigCallbackAdapter.
 */
package com.valrovo.net;

import rx.Observable;
import rx.Subscriber;

final class ServerUrlsOnSubscribe implements Observable.OnSubscribe {
    final ApiClient owner;

    ServerUrlsOnSubscribe(ApiClient owner) {
        this.owner = owner;
    }

    @Override
    public final void call(Object o) {
        Subscriber subscriber = (Subscriber) o;
        owner.fetchServerUrls(new ConfigCallbackAdapter(this, subscriber));
    }
}
