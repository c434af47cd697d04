package com.valrovo.audio;

import android.view.View;

/**
 * Any click on the panel's view closes the panel.
 */
final class PanelClickListener implements View.OnClickListener {
    final TrackPanel adapter;

    PanelClickListener(TrackPanel adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        adapter.close();
    }
}
