/*
 * Dialog button handler that logs the user out through a new UserSession for the given activity,
 * then runs the follow-up task; a null runnable just skips that step.
 */
package com.valrovo.sync;

import android.app.Activity;
import android.content.DialogInterface;

final class LogoutClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final Runnable runnable;

    LogoutClickListener(Activity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UserSession session = new UserSession(activity);
        session.logout();

        if (runnable != null) runnable.run();
    }
}
