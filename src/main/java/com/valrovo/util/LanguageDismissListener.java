/*
 * Ends the language prompt: whenever the dialog is dismissed, by a choice or otherwise, it emits
 * one empty string and completes the subscriber so the waiting chain can continue.
 */
package com.valrovo.util;

import android.content.DialogInterface;

import rx.Subscriber;

final class LanguageDismissListener implements DialogInterface.OnDismissListener {
    final LanguageSelector owner;
    final Subscriber subscriber;

    LanguageDismissListener(LanguageSelector owner, Subscriber subscriber) {
        this.owner = owner;
        this.subscriber = subscriber;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        subscriber.onNext("");
        subscriber.onCompleted();
    }
}
