/*
 * Observable source that asks for the app language once. On the first subscription it records that
 * the prompt was shown, opens a single-choice dialog preselected to the current locale, and
 * finishes the subscriber when the dialog is dismissed. Later subscriptions emit one empty string
 * and complete at once. LanguageChoiceListener stores the choice and LanguageDismissListener
 * completes the stream.
 */
package com.valrovo.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.reader.gui.logic.LocaleHelper;

import java.util.Arrays;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;

public final class LanguageSelector implements Observable.OnSubscribe {

    final AppCompatActivity activity;

    public LanguageSelector(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void call(Object o) {
        Subscriber subscriber = (Subscriber) o;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // the language is only asked for once
        if (prefs.getBoolean("select-lang-first-time", false)) {

            subscriber.onNext("");
            subscriber.onCompleted();
            return;
        }

        // The flag is saved before the dialog shows, so closing the dialog or the app without
        // choosing still counts as the one prompt.
        prefs.edit().putBoolean("select-lang-first-time", true).commit();

        Locale currentLocale = LocaleHelper.getLocale(activity);
        String[] values = activity.getResources().getStringArray(R.array.languages_value);
        // Matches on Locale.toString, such as "en_US", which must equal an entry exactly; indexOf
        // gives -1 when none does.
        int selectedIndex = Arrays.asList(values).indexOf(currentLocale.toString());

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.language)
                .items(R.array.languages)
                .itemsCallbackSingleChoice(selectedIndex, new LanguageChoiceListener(this, prefs, values))
                .positiveText(android.R.string.ok)
                .build();

        // Completion is tied to dismissal, so subscribers receive nothing until the dialog closes.
        dialog.setOnDismissListener(new LanguageDismissListener(this, subscriber));
        dialog.show();
    }
}
