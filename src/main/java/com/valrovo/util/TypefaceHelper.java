/*
 * Applies the application's shared typeface, with the given style, to views that show text.
 */
package com.valrovo.util;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrovo.reader.MainApplication;

public final class TypefaceHelper {

    public static void applyTypeface(View view, int style) {

        Typeface font = MainApplication.Fonts.getTypeface();

        // Views that aren't TextViews are left unchanged. A Button passes both checks because it
        // extends TextView, so it gets the same typeface set twice.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font, style);
        }
        if (view instanceof Button) {
            ((Button) view).setTypeface(font, style);
        }
    }
}
