/*
 * Reacts to a choice in the restore dialog list. The selected index is passed to a RestoreTask
 * that runs while a "Restoring..." loading indicator is shown.
 */
package com.valrovo.reader.engine.database;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.util.LoadingRunner;

final class RestoreChoiceListener implements MaterialDialog.ListCallback {
    final String[] items;
    final Activity activity;
    final String backupDir;
    final Handler handler;

    RestoreChoiceListener(String[] items, Activity activity, String backupDir, Handler handler) {
        this.items = items;
        this.activity = activity;
        this.backupDir = backupDir;
        this.handler = handler;
    }

    @Override
    public final void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        System.out.println("dialog = " + this.items[which]);
        // RestoreTask receives this listener, so it can read items, activity, backupDir and
        // handler from its fields. which indexes items.
        LoadingRunner.showLoadingAndRun(this.activity, "Restoring...", new RestoreTask(this, which));
    }
}
