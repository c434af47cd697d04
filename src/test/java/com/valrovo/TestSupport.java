package com.valrovo;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application and data folder: the app's singletons are cleared before each test.
 */
public final class TestSupport {
    /**
     * Each entry names a class and one of its static fields; a renamed field makes resetSingletons
     * throw NoSuchFieldException.
     */
    private static final String[][] SINGLETONS = {
            {"com.valrovo.reader.engine.database.LibraryDatabase", "instance"},
            {"com.valrovo.async.SyncManager", "instance"},
            {"com.valrovo.audio.AudioPlayer", "instance"},
            {"com.valrovo.net.download.DownloadManager", "instance"},
            {"com.valrovo.net.ApiClient", "instance"},
            {"com.valrovo.user.UserManager", "instance"},
            {"com.nostra13.universalimageloader.core.ImageLoader", "instance"},
            {"com.valrovo.reader.gui.settings.AppSettings$ServerConfigLoader", "instance"},
            {"com.valrovo.util.ClipboardHelper", "clipboardManager"},
            {"com.valrovo.reader.gui.logic.BookCache", "books"},
            {"com.valrovo.reader.engine.engine.ReaderSettings", "instance"},
    };

    public static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            // Needed because the fields are private; set(null, null) works only on static fields.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Idles the main looper until the condition holds (network answers arrive there), at most 10 s. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, and the main looper is idled after each sleep.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the wait.
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}
