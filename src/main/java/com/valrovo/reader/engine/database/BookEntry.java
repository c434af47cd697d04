/*
 * Represents one book from the library's books table together with the reader's position in it.
 * Its constructors take explicit values or a cursor row read by column position. The static
 * helpers work on that table through LibraryDatabase: loading every book except one, rewriting
 * user_order after a drag in a list, and numbering rows that have no order yet, each changed row
 * being queued with SyncManager. Equality and hashing depend on id alone, so entries built in
 * different ways match when their ids match.
 */
package com.valrovo.reader.engine.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.valrovo.async.BookSync;
import com.valrovo.async.SyncManager;
import com.valrovo.books.BookListDragableFragment;
import com.valrovo.reader.MainApplication;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BookEntry implements Serializable {

    public long id;
    public String title;
    public boolean isFlagged;
    public String author;
    public String year;
    public boolean readerInfoIsFirst = true;
    public boolean readerInfoIsLast = false;
    /**
     * -1 means no page has been recorded yet.
     */
    public int readerInfoPage = -1;
    public int readerInfoPos = 0;
    /**
     * Defaults to the time the object is built until setReaderInfo supplies a stored value.
     */
    public long lastReadTime = System.currentTimeMillis();
    public int bookNumber;
    public String category;
    public int subject1;
    public int subject2;
    public int subject3;
    public int version;
    public String lang;
    public String fileName;
    public Drawable icon;
    public int buildVersion;
    public int onlineVersion;
    private String dirPath;
    private String picPath;
    private int userOrder;

    public BookEntry() {
    }

    public BookEntry(long id, String title, String author, String year, String dirPath, String picPath, int bookNumber, int subject1, int subject2, int subject3, String category, int version, int onlineVersion, String fileName, String lang, int isFlagged, int buildVersion, int userOrder) {
        this.lang = lang;
        this.id = id;
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subject1 = subject1;
        this.subject2 = subject2;
        this.subject3 = subject3;
        this.category = category;
        this.version = version;
        this.onlineVersion = onlineVersion;
        this.fileName = fileName;
        // Any nonzero flag value counts as flagged.
        this.isFlagged = isFlagged != 0;
        this.buildVersion = buildVersion;
        this.userOrder = userOrder;
    }

    /**
     * Reads columns 0 to 7 in the order id, title, dir path, pic path, book number, author,
     * category, year, so a query feeding it must return columns in that order. Fields outside
     * these keep their defaults; lang stays null, for instance, so isRtl later sets it to "fa".
     */
    public BookEntry(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.title = cursor.getString(1);
        this.dirPath = cursor.getString(2);
        this.picPath = cursor.getString(3);
        this.bookNumber = cursor.getInt(4);
        this.author = cursor.getString(5);
        this.category = cursor.getString(6);
        this.year = cursor.getString(7);
    }

    public BookEntry(long id, String title, String author, String year, String dirPath, String picPath, int bookNumber, int subject1, int subject2, int subject3, String category, int version, String lang, int buildVersion) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subject1 = subject1;
        this.subject2 = subject2;
        this.subject3 = subject3;
        this.category = category;
        this.version = version;
        this.lang = lang;
        this.buildVersion = buildVersion;
    }

    public BookEntry(String title, String author, String year, String dirPath, String picPath, int bookNumber, int subject1, int subject2, int subject3, String category, String version, String lang, int buildVersion) {
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subject1 = subject1;
        this.subject2 = subject2;
        this.subject3 = subject3;
        this.category = category;
        // A null version becomes 1; text that is not an integer throws NumberFormatException.
        this.version = version == null ? 1 : Integer.parseInt(version);
        this.lang = lang;
        this.buildVersion = buildVersion;
    }

    /**
     * Returns every book except the one with the given id, sorted by title. When no other row
     * exists the result is null rather than an empty list, so callers must check for null.
     */
    public static ArrayList<BookEntry> loadOtherBooks(long id, Context context) {
        Cursor cursor = LibraryDatabase.getInstance(context).getDatabase().rawQuery("select * from books where _id != ? order by title", new String[]{String.valueOf(id)});
        ArrayList<BookEntry> bookEntryList = null;
        if (cursor.moveToFirst()) {
            bookEntryList = new ArrayList<>();
            do {
                bookEntryList.add(new BookEntry(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bookEntryList;
    }

    /**
     * Reassigns the user_order values already held by positions fromPosition to toPosition,
     * inclusive, so that they descend in the list's current order. Example: items at positions 1,
     * 2, 3 with orders 5, 9, 7 are sorted and reversed to 9, 7, 5, giving item 1 order 9, item 2
     * order 7 and item 3 order 5. Items outside the range keep their values, so the range's values
     * are only redistributed.
     */
    public static void reorderBooks(List<BookListDragableFragment.BookItem> dataList, int fromPosition, int toPosition) {
        SQLiteDatabase database = LibraryDatabase.getDefaultInstance().getDatabase();
        ArrayList<Integer> orderList = new ArrayList<>();
        // Taking min and max lets the drag run in either direction.
        int from = Math.min(fromPosition, toPosition);
        int to = Math.max(fromPosition, toPosition);
        for (int i = from; i <= to; i++) {
            orderList.add(dataList.get(i).book.userOrder);
        }
        Collections.sort(orderList);
        Collections.reverse(orderList);
        for (int i = from; i <= to; i++) {
            BookListDragableFragment.BookItem entry = dataList.get(i);
            entry.book.userOrder = orderList.get(i - from);
            // Writes the new order to the row straight away, so memory and database agree before
            // the sync below runs.
            database.execSQL("update books set user_order = " + entry.book.userOrder + " where _id = " + entry.book.id);
            SyncManager.getInstance();
            // Each changed row is queued under table type 3 (books) before the single sync request
            // after the loop, so one sync carries the whole reorder.
            SyncManager.recordChange(MainApplication.appContext, 3, (int) entry.book.id);
        }
        SyncManager.getInstance().requestSync(BookSync.class.getName());
    }

    /**
     * Gives every book whose user_order is 0 or null a positive order.
     */
    public static void initUserOrder() {
        SQLiteDatabase database = LibraryDatabase.getDefaultInstance().getDatabase();
        // The rows to queue are selected before the update numbers them.
        Cursor cursor = database.rawQuery("select _id from books where user_order = 0 or user_order is null", null);
        if (cursor.moveToFirst()) {
            do {
                SyncManager.getInstance();
                SyncManager.recordChange(MainApplication.appContext, 3, cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Each such row takes one more than the highest user_order among the other rows, with
        // ifnull making the base 0 when the subquery finds nothing. A table holding a single
        // unordered book therefore gives it 1.
        database.execSQL("update books set user_order = (select ifnull(max(user_order),0)+1 from books as b where b._id != books._id) where user_order = 0 or user_order is null");
    }

    public final String getDirPath() {
        // Returns "" instead of null, so callers can build paths without a null check.
        return this.dirPath == null ? "" : this.dirPath;
    }

    /**
     * Takes integer flags, where nonzero means true, in the shape they have as stored columns.
     */
    public final void setReaderInfo(int isFirst, int isLast, int page, int pos, long lastReadTime) {
        this.readerInfoIsFirst = isFirst != 0;
        this.readerInfoIsLast = isLast != 0;
        this.readerInfoPage = page;
        this.readerInfoPos = pos;
        this.lastReadTime = lastReadTime;
    }

    public final void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public final String getPicPath() {
        return this.picPath == null ? "" : this.picPath;
    }

    public final void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public final boolean isPicMissing() {
        // A null pic path is checked as an empty path.
        return !new File(this.getPicPath()).exists();
    }

    /**
     * An empty or null lang is set to "fa" first, changing the entry itself. The result is true
     * for every language except en, az, id and zh, compared in lower case: "fa" gives true and
     * "EN" gives false.
     */
    public final boolean isRtl() {
        if (TextUtils.isEmpty(this.lang)) {
            this.lang = "fa";
        }
        return !"en".equals(this.lang.toLowerCase()) && !"az".equals(this.lang.toLowerCase()) && !"id".equals(this.lang.toLowerCase()) && !"zh".equals(this.lang.toLowerCase());
    }

    @Override
    public final boolean equals(Object obj) {
        // A null argument or one that is not a BookEntry throws inside the try, is printed, and
        // the method returns false.
        try {
            if (((BookEntry) obj).id == this.id) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit id into an int by XORing its two halves, matching equals, which
        // compares only id.
        return (int) (this.id ^ (this.id >>> 32));
    }

    @Override
    public final String toString() {
        return "[BookEntry] " +
                "id: " + this.id + " " +
                "title: " + this.title + " " +
                "author: " + this.author + " " +
                "year: " + this.year + " " +
                "dir path: " + this.dirPath + " " +
                "pic path: " + this.picPath + " " +
                "bookNumber: " + this.bookNumber + " " +
                "this.readerinfoIsFirst: " + this.readerInfoIsFirst + " " +
                "this.readerinfoIsLast : " + this.readerInfoIsLast + " " +
                "this.readerinfoPage   : " + this.readerInfoPage + " " +
                "this.readerinfoPos    : " + this.readerInfoPos + " " +
                "lastReadTime          : " + this.lastReadTime + " " +
                "subject               : " + this.subject1 + " " +
                "subject               : " + this.subject2 + " " +
                "subject               : " + this.subject3 + " " +
                "Version: " + this.version + " " +
                "onlineVersion: " + this.onlineVersion + " " +
                "lang: " + this.lang + " " +
                "buildVersion: " + this.buildVersion;
    }

}
