package com.valrovo;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application and data folder: the app's singletons are cleared before each test.
 */
public final class TestSupport {
    private static final String[][] SINGLETONS = {
            {"com.valrovo.reader.engine.database.LibraryDatabase", "instance"},
            {"com.valrovo.reader.gui.settings.AppSettings$ServerConfigLoader", "instance"},
            {"com.valrovo.util.ClipboardHelper", "clipboardManager"},
            {"com.valrovo.reader.gui.logic.BookCache", "books"},
    };

    public static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
