/*
 * Raw-typed action that dismisses its progress dialog on every call, ignoring the emitted value.
 */
package com.valrovo.util;

import com.afollestad.materialdialogs.MaterialDialog;

import rx.functions.Action1;

final class ProgressDismissAction implements Action1 {

    final MaterialDialog progress;

    ProgressDismissAction(MaterialDialog progress) {
        this.progress = progress;
    }

    @Override
    public final void call(Object o) {
        progress.dismiss();
    }
}
