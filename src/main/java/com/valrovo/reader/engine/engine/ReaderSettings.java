/*
 * Keeps one lazily created ReaderSettings that reads and writes the reader's selected option in
 * the default shared preferences.
 */
package com.valrovo.reader.engine.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The reader's stored choices, kept in the default preferences.
 */
public final class ReaderSettings {
    private static ReaderSettings instance;
    private final SharedPreferences preferences;

    private ReaderSettings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The application
     * context is kept rather than the caller's context.
     */
    public static synchronized ReaderSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ReaderSettings(context.getApplicationContext());
        }
        return instance;
    }

    public int getSelectedOption() {
        return this.preferences.getInt("reader_selected_option", 0);
    }

    public void setSelectedOption(int option) {
        // commit writes synchronously; an option that was never set reads back as 0.
        this.preferences.edit().putInt("reader_selected_option", option).commit();
    }
}
