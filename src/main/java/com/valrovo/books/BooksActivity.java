package com.valrovo.books;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.reader.engine.database.BookEntry;

/**
 * The launcher: the library's books.
 */
public class BooksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.books_container, new BookListDragableFragment())
                    .commitNow();
        }
    }

    final void onBookSelected(BookEntry book) {
    }
}
