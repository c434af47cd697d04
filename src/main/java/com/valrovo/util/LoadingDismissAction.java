/*
 * Action that dismisses the given progress dialog whenever it is called, whatever value it
 * receives.
 */
package com.valrovo.util;

import com.afollestad.materialdialogs.MaterialDialog;

import rx.functions.Action1;

final class LoadingDismissAction implements Action1<Object> {

    final MaterialDialog progress;

    LoadingDismissAction(MaterialDialog progress) {
        this.progress = progress;
    }

    @Override
    public final void call(Object o) {
        progress.dismiss();
    }
}
