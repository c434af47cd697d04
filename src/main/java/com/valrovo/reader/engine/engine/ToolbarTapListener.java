package com.valrovo.reader.engine.engine;

import android.app.Activity;
import android.view.View;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A tap on the picture hides the toolbar when it shows, and shows it when hidden.
 */
public final class ToolbarTapListener implements PhotoViewAttacher.OnViewTapListener {
    private final View toolbar;

    public ToolbarTapListener(Activity activity, View toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // Any state but VISIBLE, INVISIBLE included, turns the toolbar VISIBLE.
        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
