/*
 * Fills the panel's adapter from the emitted track list. Each track becomes a row, set to state 2
 * when its file already exists in the book's resources folder. The panel then refreshes its items
 * even when the list is null or empty.
 */
package com.valrovo.audio;

import java.io.File;
import java.util.ArrayList;

final class TrackListSubscriber implements rx.functions.Action1 {
    final TrackPanel panel;

    TrackListSubscriber(TrackPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void call(Object o) {
        final ArrayList<Track> tracks = (ArrayList<Track>) o;
        if (tracks != null && tracks.size() != 0) {
            for (Track track : tracks) {
                final TrackPanel.TrackItem trackItem = new TrackPanel.TrackItem(track);
                if (new File(panel.book.getDirPath() + "/resources", trackItem.fileName).exists()) {
                    trackItem.state = 2;
                }
                panel.trackAdapter.add(trackItem);
            }
        }
        TrackPanel.refreshItems(panel);

    }

}
