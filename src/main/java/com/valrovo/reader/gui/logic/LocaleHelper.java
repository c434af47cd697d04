package com.valrovo.reader.gui.logic;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

public final class LocaleHelper {

    /**
     * The language chosen at first start ("lang"), else the current locale.
     */
    public static Locale getLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", null);
        // The stored value is used as a language code alone, with no country or variant.
        return lang == null ? Locale.getDefault() : new Locale(lang);
    }
}
