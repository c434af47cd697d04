/*
 * Mirrors player events onto the rows of a track panel's list. Each callback looks for the row
 * whose track has the same bookId and order as the event's track, sets that row's state value, and
 * then asks the adapter to redraw. Start and stop change only the first matching row. Progress
 * also moves any other row still at state 4 back to state 2. Apart from showing the controls on
 * start, every callback does nothing when the panel has no adapter yet.
 */
package com.valrovo.audio;

final class AdapterTrackListener implements AudioPlayer.TrackListener {
    /**
     * The panel is read again on each event, so an adapter the panel creates after this listener
     * is built is still seen.
     */
    final TrackPanel panel;

    AdapterTrackListener(TrackPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onTrackStart(Track track) {
        // The player's controls show the started track, with its progress.
        panel.controller.show(0);
        // Only the row update needs an adapter; when there is none, the controls are still shown.
        if (panel.trackAdapter == null) return;
        for (int i = 0; i < panel.trackAdapter.getCount(); i++) {
            final TrackPanel.TrackItem trackItem = panel.trackAdapter.getItem(i);
            // A track is identified by its bookId and order together; titles and file names are
            // not compared.
            if (trackItem.track.bookId == track.bookId && trackItem.track.order == track.order) {
                trackItem.state = 4;
                break;
            }
        }
        // The list is redrawn even when no row matched.
        panel.trackAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onTrackProgress(Track track, String progress) {
        if (panel.trackAdapter == null) return;
        for (int i = 0; i < panel.trackAdapter.getCount(); i++) {
            final TrackPanel.TrackItem trackItem = panel.trackAdapter.getItem(i);
            if (trackItem.track.bookId == track.bookId && trackItem.track.order == track.order) {
                trackItem.state = 4;
            } else if (trackItem.state == 4) {
                trackItem.state = 2;
            }
        }
        panel.trackAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onTrackStop(Track track) {
        if (panel.trackAdapter == null) return;
        for (int i = 0; i < panel.trackAdapter.getCount(); i++) {
            final TrackPanel.TrackItem trackItem = panel.trackAdapter.getItem(i);
            if (trackItem.track.bookId == track.bookId && trackItem.track.order == track.order) {
                // A stopped track goes back to state 2, which is also the value a row gets when it
                // starts playing something else.
                trackItem.state = 2;
                break;
            }
        }
        panel.trackAdapter.notifyDataSetChanged();
    }
}
