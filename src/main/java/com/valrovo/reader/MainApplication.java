package com.valrovo.reader;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

/**
 * The application: keeps itself in static fields for the code that has no context of its own.
 */
public class MainApplication extends Application {
    public static Context context;
    public static Context appContext;
    public static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // All three fields hold this one object. They stay null until onCreate runs, which comes
        // after any content provider is created.
        instance = this;
        context = this;
        appContext = this;
    }

    public static final class Fonts {
        /**
         * No font is bundled, so text uses the default typeface.
         */
        public static Typeface getTypeface() {
            return Typeface.DEFAULT;
        }
    }
}
