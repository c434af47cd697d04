/*
 * Closes the track panel when the view it is attached to is clicked.
 */
package com.valrovo.audio;

import android.view.View;

final class PanelClickListener implements View.OnClickListener {
    final TrackPanel panel;

    PanelClickListener(TrackPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        panel.close();
    }
}
