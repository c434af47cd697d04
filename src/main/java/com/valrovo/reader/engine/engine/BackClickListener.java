package com.valrovo.reader.engine.engine;

import android.app.Activity;
import android.view.View;

/** The back button closes the page scan screen. */
public final class BackClickListener implements View.OnClickListener {
    private final Activity activity;

    public BackClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Only finishes this activity; the screen below it on the back stack shows again.
        activity.finish();
    }
}
