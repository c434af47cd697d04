package com.valrovo.util;

import android.util.TypedValue;

import com.valrovo.reader.MainApplication;

public final class DpUtils {

    public static float dpToPx(int size) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                size,
                MainApplication.appContext.getResources().getDisplayMetrics());
    }
}
