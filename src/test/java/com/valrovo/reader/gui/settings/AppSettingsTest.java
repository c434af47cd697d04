/*
 * Checks AppSettings against Robolectric's application and its default shared preferences. The
 * folder tests add book 42, whose folder holds book.txt, to LibraryDatabase. They then call
 * setBaseFolder through move, which polls the main looper until the completion callback has run
 * and returns the books the database holds afterwards. The cases are a normal move into
 * base/books, an empty library, a copy that cannot happen, and a folder already in place under a
 * different case. Further tests read the install path, preferences, host replacement, the book id
 * and display sizes.
 */
package com.valrovo.reader.gui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valrovo.TestSupport;
import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private BookEntry addBook(File dir) throws Exception {
        dir.mkdirs();
        assertTrue(new File(dir, "book.txt").createNewFile());
        // Both the folder and the picture path lie under dir, so a move must rewrite both.
        BookEntry book = new BookEntry("t", "a", "y", dir.getPath(), dir.getPath() + "/pic", 42, -1, -1, -1, "c", "1", "fa", 0);
        LibraryDatabase.getDefaultInstance().addBook(book, true);
        return book;
    }

    /** Moves to the new base folder and waits for the callback, which must run on this (main) thread. */
    private BookEntry[] move(File base) throws Exception {
        final Thread[] ran = new Thread[1];
        // The callback records the thread it ran on.
        AppSettings.setBaseFolder(base.getPath(), app, () -> ran[0] = Thread.currentThread());
        for (int i = 0; i < 500 && ran[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's main looper runs on the test thread, so assertSame checks that the
        // callback was posted to the main thread.
        assertSame(Thread.currentThread(), ran[0]);
        return LibraryDatabase.getDefaultInstance().getAllBooks();
    }

    @Test
    public void setBaseFolderMovesBooksIntoItsBooksFolder() throws Exception {
        addBook(new File(app.getFilesDir(), "old/42"));
        File base = new File(app.getFilesDir(), "base");

        BookEntry stored = move(base)[0];

        File moved = new File(base, "books/42");
        assertEquals(moved.getPath(), AppSettings.getBooksPath(app) + "/42");
        assertTrue(new File(moved, "book.txt").exists());
        assertEquals(moved.getAbsolutePath(), stored.getDirPath());
        assertEquals(moved.getAbsolutePath() + "/pic", stored.getPicPath());
        assertFalse(new File(app.getFilesDir(), "old/42").exists());
    }

    @Test
    public void anEmptyLibraryMovesToo() throws Exception {
        // With no books, getAllBooks returns null rather than an empty array.
        assertNull(move(new File(app.getFilesDir(), "base")));
    }

    @Test
    public void aBookWhoseCopyFailsKeepsItsFolder() throws Exception {
        File old = new File(app.getFilesDir(), "old/42");
        addBook(old);
        File base = new File(app.getFilesDir(), "base");
        base.mkdirs();
        // A plain file named books blocks creating the books folder. The book keeps its old path
        // and its files.
        assertTrue(new File(base, "books").createNewFile());

        BookEntry stored = move(base)[0];

        assertEquals(old.getPath(), stored.getDirPath());
        assertTrue(new File(old, "book.txt").exists());
    }

    @Test
    public void folderDifferingOnlyInCaseIsNotMoved() throws Exception {
        File base = new File(app.getFilesDir(), "base");
        // The book already lives in base/BOOKS/42, which differs from base/books/42 only in case.
        File dir = new File(base, "BOOKS/42");
        addBook(dir);

        BookEntry stored = move(base)[0];

        assertEquals(dir.getPath(), stored.getDirPath());
        assertTrue(new File(dir, "book.txt").exists());
    }

    @Test
    public void installPathLiesInPrimaryStorageAndSdCardNeedsSecondVolume() {
        String path = AppSettings.getInstallPath();
        // By default the install path is the external files path plus "books", and it exists as a
        // directory.
        assertEquals(new File(AppSettings.getExternalFilesPath(app), "books").getPath(), path);
        assertTrue(new File(path).isDirectory());

        // With UseSdcard set, getInstallPath is expected to throw IllegalStateException here.
        prefs.edit().putBoolean("UseSdcard", true).commit();
        try {
            AppSettings.getInstallPath();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void preferencesAndHostAreRead() {
        prefs.edit().putString("screen_on_new", "2").putBoolean("show_page_number", false)
                .putString("select-host", "mirror.example").commit();
        AppSettings.loadPreferences(app);
        assertEquals(2, AppSettings.screenOnSetting);
        assertFalse(AppSettings.showPageNumber);
        // replaceHost swaps in the select-host value and keeps the path.
        assertEquals("http://mirror.example/a", AppSettings.replaceHost("http://books.example/a"));

        // A value that is not a number reads as 0.
        prefs.edit().putString("screen_on_new", "always").commit();
        AppSettings.loadPreferences(app);
        assertEquals(0, AppSettings.screenOnSetting);
    }

    @Test
    public void bookIdAndUrlNumberAreTheWholeId() {
        assertEquals("12345", AppSettings.getBookId());
        assertEquals("12345", AppSettings.getBaseUrlNumber());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void displaySettingsUseWidthAndHeight() {
        // 360 × 640 dp at xhdpi's 2× density gives 720 × 1280 px for the maximum width and height.
        AppSettings.DisplaySettings settings = AppSettings.getDisplaySettings(app);
        assertEquals(720, settings.maxWidth);
        assertEquals(1280, settings.maxHeight);
        assertEquals(192, settings.pictureWidth);
        assertEquals(224, settings.pictureHeight);
    }
}
