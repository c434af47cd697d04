/*
 * Adapts ConfigCallback to an Rx subscriber: a successful load becomes one ServerUrls emission
 * followed by completion, and a failure becomes onError. With a null subscriber both calls do
 * nothing. The emitted ServerUrls carries only the three core URLs.
 */
package com.valrovo.net;

import rx.Subscriber;

final class ConfigCallbackAdapter implements ApiClient.ConfigCallback {
    final Subscriber subscriber;
    final ServerUrlsOnSubscribe owner;

    ConfigCallbackAdapter(ServerUrlsOnSubscribe owner, Subscriber subscriber) {
        this.owner = owner;
        this.subscriber = subscriber;
    }

    @Override
    public final void onConfigLoaded(String baseUrl, String baseFileUrl, String zipFileUrl) {
        if (subscriber != null) {
            subscriber.onNext(new ApiClient.ServerUrls(baseUrl, baseFileUrl, zipFileUrl));
            subscriber.onCompleted();
        }
    }

    @Override
    public final void onConfigError(Throwable throwable) {
        if (subscriber != null) {
            subscriber.onError(throwable);
        }
    }
}
