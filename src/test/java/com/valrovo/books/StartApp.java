/*
 * A single test that seeds the library with two books when it has none and opens BooksActivity
 * against StubServer. It then draws the window's decor view into a bitmap and saves it, making no
 * assertions.
 */
package com.valrovo.books;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;
import com.valrovo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, with the stub server running, and writes a screenshot
 * of the books screen to target/books-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Served files go under target/stub-files, which is created if absent.
        File files = new File("target/stub-files");
        files.mkdirs();
        StubServer server = StubServer.start(files);
        try {
            LibraryDatabase database = LibraryDatabase.getDefaultInstance();
            // Seeds the two books only when getAllBooks returns null, reusing
            // BooksActivityTest.book.
            if (database.getAllBooks() == null) {
                database.addBook(BooksActivityTest.book("First book", 11));
                database.addBook(BooksActivityTest.book("Second book", 12));
            }
            BooksActivity activity = Robolectric.buildActivity(BooksActivity.class).setup().get();
            // Runs pending main-looper work so the list is filled before drawing.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp-mdpi
            // qualifiers set at one pixel per dp.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/books-screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Stops the server even if drawing or writing fails.
            server.stop();
        }
    }
}
