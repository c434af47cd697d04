/*
 * Saves the language chosen in the single-choice dialog under the "lang" preference, mapping the
 * list position to the matching entry of the language values array.
 */
package com.valrovo.util;

import android.content.SharedPreferences;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

final class LanguageChoiceListener implements MaterialDialog.ListCallbackSingleChoice {
    final LanguageSelector owner;
    final SharedPreferences preferences;
    final String[] languages;

    LanguageChoiceListener(LanguageSelector owner, SharedPreferences preferences, String[] languages) {
        this.owner = owner;
        this.preferences = preferences;
        this.languages = languages;
    }

    @Override
    public final boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // which indexes the values array, so the shown items and the values must be in the same
        // order and of equal length.
        preferences.edit().putString("lang", languages[which]).commit();
        return false;
    }
}
