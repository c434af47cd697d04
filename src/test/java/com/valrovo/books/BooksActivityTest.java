/*
 * Checks that BooksActivity lists library books by user_order with the highest first. It also
 * checks that starting the activity fetches the server URLs from StubServer and stores them where
 * ApiClient.readServerUrls finds them. The book helper is also used by StartApp to seed its
 * library.
 */
package com.valrovo.books;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovo.TestSupport;
import com.valrovo.net.ApiClient;
import com.valrovo.stub.StubServer;
import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BooksActivityTest {

    StubServer stub;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Serves the target folder; this test needs only the server's URL config, not any files.
        stub = StubServer.start(new File("target"));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Builds a book with fixed author, year and subject values and an empty path; only the title
     * and number vary.
     */
    static BookEntry book(String title, int number) {
        return new BookEntry(title, "author", "1390", "", "", number, 1, 2, 3, "", "1", "fa", 1);
    }

    @Test
    public void startListsTheBooksHigherOrderFirstAndStoresTheServerUrls() throws Exception {
        LibraryDatabase database = LibraryDatabase.getDefaultInstance();
        long first = database.addBook(book("First book", 11));
        long second = database.addBook(book("Second book", 12));
        // Sets user_order directly in SQL, 1 for the first book and 5 for the second. If the list
        // sorts by it descending, the second book comes first.
        database.getDatabase().execSQL("update books set user_order = 1 where _id = " + first);
        database.getDatabase().execSQL("update books set user_order = 5 where _id = " + second);

        BooksActivity activity = Robolectric.buildActivity(BooksActivity.class).setup().get();
        // Lets the activity's queued work fill the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) ((BookListDragableFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.Ghaemiyeh.tafserahsanolhadesj99358.R.id.books_container)).getView();
        assertEquals(2, list.getCount());
        assertEquals("Second book", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("First book", ((TextView) list.getChildAt(1)).getText().toString());
        // The URL fetch is asynchronous, so this waits until readServerUrls returns something.
        TestSupport.idleUntil(() -> ApiClient.readServerUrls() != null);
        assertEquals(StubServer.HOST + "/files/", ApiClient.readServerUrls().baseFileUrl);
    }
}
