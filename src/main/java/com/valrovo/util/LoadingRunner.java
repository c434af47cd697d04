/*
 * Shows a non-cancelable indeterminate progress dialog, runs the task on the io scheduler and
 * dismisses the dialog on the main thread once the task returns.
 */
package com.valrovo.util;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class LoadingRunner {

    public static void showLoadingAndRun(
            final Activity activity,
            final String message,
            final Runnable runnable) {

        // Built and shown on the calling thread, which must therefore be able to show dialogs.
        final MaterialDialog progress = new MaterialDialog.Builder(activity)
                .content(message)
                .progress(true, 0)
                .cancelable(false)
                .show();

        // RunAction emits a value only after runnable.run returns normally, so the dialog stays up
        // for the whole task; the source never signals completion.
        Observable
                .create(new RunAction(runnable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoadingDismissAction(progress));
    }
}
