/*
 * Plays one list row's track on the shared AudioPlayer when the row's view is clicked, replacing
 * whatever track was playing before.
 */
package com.valrovo.audio;

import android.view.View;

final class PlayTrackClickListener implements View.OnClickListener {
    final TrackPanel.TrackListAdapter adapter;
    final TrackPanel.TrackItem item;

    PlayTrackClickListener(TrackPanel.TrackListAdapter adapter, TrackPanel.TrackItem trackItem) {
        this.adapter = adapter;
        this.item = trackItem;
    }

    @Override
    public final void onClick(View view) {
        AudioPlayer.getInstance().play(item.track);
    }
}
