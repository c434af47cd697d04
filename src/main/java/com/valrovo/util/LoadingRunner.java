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

        final MaterialDialog progress = new MaterialDialog.Builder(activity)
                .b(message)
                .c()
                .a(false)
                .g();

        Observable
                .a(new RunAction(runnable))
                .c(Schedulers.io())
                .b(AndroidSchedulers.a())
                .a(new LoadingDismissAction(progress));
    }
}
