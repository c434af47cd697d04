/*
 * Emits the panel book's track list to the subscriber as a single item, without calling
 * onCompleted.
 */
package com.valrovo.audio;

import rx.Subscriber;

final class TrackListProducer implements rx.Observable.OnSubscribe {
    final TrackPanel panel;

    TrackListProducer(TrackPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void call(Object o) {
        ((Subscriber) o).onNext(Track.getTracksForBook(panel.bookId));
    }
}
