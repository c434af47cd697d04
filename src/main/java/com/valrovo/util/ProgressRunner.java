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
                .b(message)
                .c().f();

        progress.show();
        Observable
                .a(new RunAndCompleteAction(runnable))
                .b(AndroidSchedulers.a())
                .c(Schedulers.io())
                .a(new ProgressDismissAction(progress));
    }
}
