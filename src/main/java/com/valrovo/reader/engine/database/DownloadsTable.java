package com.valrovo.reader.engine.database;

/**
 * Version 92 adds the downloads table: one row for each download that DownloadManager has
 * started and that has not finished yet.
 */
public final class DownloadsTable {
    /**
     * item_id, book_id and _order are stored as text; type and task_id are integers.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, item_id TEXT, book_id TEXT, _order TEXT, task_id INTEGER, path TEXT)";
}
