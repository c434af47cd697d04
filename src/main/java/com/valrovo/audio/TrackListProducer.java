package com.valrovo.audio;

import rx.Subscriber;

/**
 * Emits the tracks of the panel's book to the subscriber it is given.
 */
final class TrackListProducer implements rx.Observable.OnSubscribe {
    final TrackPanel adapter;

    TrackListProducer(TrackPanel adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void call(Object o) {
        ((Subscriber) o).onNext(Track.getTracksForBook(adapter.bookId));
    }
}
