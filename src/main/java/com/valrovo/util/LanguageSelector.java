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

final class LanguageSelector implements Observable.OnSubscribe {

    final AppCompatActivity activity;

    LanguageSelector(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void call(Object o) {
        Subscriber subscriber = (Subscriber) o;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // the language is only asked for once
        if (prefs.getBoolean("select-lang-first-time", false)) {

            subscriber.onNext("");
            subscriber.A_();
            return;
        }

        prefs.edit().putBoolean("select-lang-first-time", true).commit();

        Locale currentLocale = LocaleHelper.getLocale(activity);
        String[] values = activity.getResources().getStringArray(R.array.languages_value);
        int selectedIndex = Arrays.asList(values).indexOf(currentLocale.toString());

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .a(R.string.language)
                .b()
                .a(selectedIndex, new LanguageChoiceListener(this, prefs, values))
                .c(android.R.string.ok)
                .f();

        dialog.setOnDismissListener(new LanguageDismissListener(this, subscriber));
        dialog.show();
    }
}
