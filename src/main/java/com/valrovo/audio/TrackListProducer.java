package com.valrovo.audio;

import rx.f_2;

/**
 * Emits the tracks of the panel's book to the subscriber it is given.
 */
final class TrackListProducer implements rx.b_2.a_2 {
    final TrackPanel adapter;

    TrackListProducer(TrackPanel adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void a(Object o) {
        ((f_2) o).a(Track.getTracksForBook(adapter.bookId));
    }
}
