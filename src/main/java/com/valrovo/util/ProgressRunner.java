/*
 * Shows an indeterminate progress dialog, runs the task on the io scheduler, then dismisses the
 * dialog on the main thread through ProgressDismissAction.
 */
package com.valrovo.util;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class ProgressRunner {

    public static void showProgressAndRun(
            final String message,
            final Context context,
            final Runnable runnable) {

        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(message)
                .progress(true, 0).build();

        progress.show();
        // subscribeOn affects the source wherever it sits in the chain, so placing it after
        // observeOn still runs the task on io.
        Observable
                .create(new RunAndCompleteAction(runnable))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ProgressDismissAction(progress));
    }
}
