/*
 * Shows the library's books in a ListView backed by the items list, which loadBooks refills from
 * BookCache. The long-click listener records the picked row in dragPosition, and the touch
 * listener acts on the following ACTION_UP: it finds the row under the finger and calls moveBook,
 * which reorders items, stores the order and invalidates BookCache. As a LibraryDatabase observer,
 * the fragment reloads the list on each change until onDestroyView unregisters it.
 */
package com.valrovo.books;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;
import com.valrovo.reader.gui.logic.BookCache;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The library's books, higher user_order first. A long press picks a book up; lifting the finger
 * over another row moves it there and stores the new order. A tap hands the book to the activity.
 */
public class BookListDragableFragment extends Fragment implements Observer {

    public static final class BookItem {
        public BookEntry book;

        BookItem(BookEntry book) {
            this.book = book;
        }
    }

    /**
     * The adapter is built over this same list, so changes made to it appear after
     * notifyDataSetChanged.
     */
    final ArrayList<BookItem> items = new ArrayList<>();
    ArrayAdapter<BookItem> adapter;
    ListView listView;
    /**
     * A value of -1 means no book is picked up.
     */
    int dragPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        adapter = new ArrayAdapter<BookItem>(getContext(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).book.title);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                ((BooksActivity) getActivity()).onBookSelected(items.get(position).book));
        // Returning true consumes the long press, so the item-click listener does not also open
        // the book.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            dragPosition = position;
            return true;
        });
        // Always returns false, so the ListView still scrolls and handles taps; the listener only
        // acts on an ACTION_UP while a book is picked up.
        listView.setOnTouchListener((view, event) -> {
            if (dragPosition == -1 || event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            // pointToPosition returns INVALID_POSITION off the rows, so dropping there, or on the
            // book's own row, only cancels the drag.
            int to = listView.pointToPosition((int) event.getX(), (int) event.getY());
            if (to != AdapterView.INVALID_POSITION && to != dragPosition) {
                moveBook(dragPosition, to);
            }
            dragPosition = -1;
            return false;
        });
        loadBooks();
        LibraryDatabase.getDefaultInstance().addObserver(this);
        return listView;
    }

    @Override
    public void onDestroyView() {
        LibraryDatabase.getDefaultInstance().removeObserver(this);
        super.onDestroyView();
    }

    final void loadBooks() {
        items.clear();
        for (BookEntry book : BookCache.getBooks()) {
            items.add(new BookItem(book));
        }
        adapter.notifyDataSetChanged();
    }

    final void moveBook(int from, int to) {
        // For example, moving from 0 to 2 in [A, B, C]: the remove gives [B, C], then the insert
        // at 2 gives [B, C, A].
        items.add(to, items.remove(from));
        // Receives the list already in its new order, along with both positions.
        BookEntry.reorderBooks(items, from, to);
        BookCache.invalidate();
        adapter.notifyDataSetChanged();
    }

    /** The library changed (a restore or a sync): the list is read again on the main thread. */
    @Override
    public void update(Observable observable, Object data) {
        BookCache.invalidate();
        // Posting defers loadBooks to the list view's thread, where the items and the adapter are
        // touched.
        listView.post(this::loadBooks);
    }
}
