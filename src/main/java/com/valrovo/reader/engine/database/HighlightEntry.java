/*
 * Holds one highlight: a span from startIndex to endIndex inside a numbered block of a book, with
 * its color, quoted text, note and book metadata. Highlights sharing a parentId are related, and
 * hasNote consults them through LibraryDatabase, caching what it gets. Instances are built from
 * values, copied, or read from a cursor in a fixed twelve-column order. Sorting with compareTo
 * puts them in reading order, block first and then start index.
 */
package com.valrovo.reader.engine.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public final class HighlightEntry implements Comparable {
    private long id;
    private int bookId;
    private int startIndex;
    private int endIndex;
    private int color;
    private long parentId;
    private int blockNumber;
    private String text, title, note, author, bookPath;
    /**
     * Filled lazily by hasNote and never copied by the copy constructor, so a copy queries again.
     */
    private ArrayList<HighlightEntry> relatedHighlights;

    /**
     * Builds a highlight not yet stored; id and parentId stay 0 until setId and setParentId are
     * called.
     */
    public HighlightEntry(int bookId, int startIndex, int endIndex, int color, int blockNumber, String text, String title, String note, String author, String bookPath) {
        this.bookId = bookId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.color = color;
        this.blockNumber = blockNumber;
        this.text = text;
        this.title = title;
        this.note = note;
        this.author = author;
        this.bookPath = bookPath;
    }

    public HighlightEntry(long id, int bookId, int startIndex, int endIndex, int color, int blockNumber, String text, String title, String note, String author, long parentId, String bookPath) {
        this.id = id;
        this.bookId = bookId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.color = color;
        this.blockNumber = blockNumber;
        this.text = text;
        this.title = title;
        this.note = note;
        this.author = author;
        this.parentId = parentId;
        this.bookPath = bookPath;
    }

    /**
     * Columns are read by position, in the order id, book id, start, end, color, block, text,
     * title, note, author, parent id, book path.
     */
    public HighlightEntry(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.bookId = cursor.getInt(1);
        this.startIndex = cursor.getInt(2);
        this.endIndex = cursor.getInt(3);
        this.color = cursor.getInt(4);
        this.blockNumber = cursor.getInt(5);
        this.text = cursor.getString(6);
        this.title = cursor.getString(7);
        this.note = cursor.getString(8);
        this.author = cursor.getString(9);
        this.parentId = cursor.getLong(10);
        this.bookPath = cursor.getString(11);
    }

    public HighlightEntry(HighlightEntry h) {
        this.startIndex = h.startIndex;
        this.endIndex = h.endIndex;
        this.color = h.color;
        this.bookId = h.bookId;
        this.id = h.id;
        this.blockNumber = h.blockNumber;
        this.text = h.text;
        this.title = h.title;
        this.note = h.note;
        this.author = h.author;
        this.parentId = h.parentId;
        this.bookPath = h.bookPath;
    }

    /**
     * Fills book_number for highlight rows where it is 0 or null from the books row with the same
     * book id. A highlight whose book row no longer exists gets null, because the subquery then
     * returns no value.
     */
    public static void fixBookNumbers(SQLiteDatabase database) {
        database.execSQL("update highlight set book_number = (select book_number from books where _id = highlight.book_id) where book_number = 0 or book_number is null");
    }

    public final String getBookPath() {
        return this.bookPath;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    /**
     * Checks the highlight's own note first and hits the database only when that is empty. Only
     * the first related highlight's note is examined. If the lookup returns null, nothing is
     * cached and the next call queries again.
     */
    public final boolean hasNote(Context context) {
        if (!TextUtils.isEmpty(this.note)) {
            return true;
        }
        if (this.relatedHighlights == null) {
            this.relatedHighlights = LibraryDatabase.getInstance(context).getRelatedHighlights(this.parentId);
        }
        return this.relatedHighlights != null && this.relatedHighlights.size() > 0 && !TextUtils.isEmpty(this.relatedHighlights.get(0).note);
    }

    public final long getId() {
        return this.id;
    }

    public final int getStartIndex() {
        return this.startIndex;
    }

    public final void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public final void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final void setParentId(long parentId) {
        this.parentId = parentId;
    }

    @Override
    public final int compareTo(Object another) {
        if (another instanceof HighlightEntry) {
            HighlightEntry highlightEntry = (HighlightEntry) another;
            if (highlightEntry.blockNumber < blockNumber) {
                return 1;
            }
            if (highlightEntry.blockNumber > blockNumber) {
                return -1;
            }
            if (highlightEntry.startIndex < startIndex) {
                return 1;
            }
            if (highlightEntry.startIndex > startIndex) {
                return -1;
            }
            return 0;
        }
        return -1;
    }

    public final int getEndIndex() {
        return this.endIndex;
    }

    public final int getBookId() {
        return this.bookId;
    }

    public final int getColor() {
        return this.color;
    }

    public final long getParentId() {
        return this.parentId;
    }

    public final int getBlockNumber() {
        return this.blockNumber;
    }

    public final String getText() {
        return this.text;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getNote() {
        return this.note;
    }

    public final String getAuthor() {
        return this.author;
    }

    @Override
    public final String toString() {
        return "[HighlightEntry] " +
                "id: " + this.id + " " +
                "bookId: " + this.bookId + " " +
                "startIndex: " + this.startIndex + " " +
                "endIndex: " + this.endIndex + " " +
                "color: " + this.color + " " +
                "blockNumber: " + this.blockNumber + " " +
                "Text: " + this.text + " " +
                "title: " + this.title + " " +
                "note: " + this.note;
    }

}
