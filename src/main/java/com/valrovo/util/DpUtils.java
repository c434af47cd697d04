/*
 * Converts density-independent pixels to physical pixels using the application's display metrics.
 */
package com.valrovo.util;

import android.util.TypedValue;

import com.valrovo.reader.MainApplication;

public final class DpUtils {

    /**
     * For example, on a screen with density 2.0, dpToPx(16) returns 32.0; the result is not
     * rounded.
     */
    public static float dpToPx(int dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                MainApplication.appContext.getResources().getDisplayMetrics());
    }
}
