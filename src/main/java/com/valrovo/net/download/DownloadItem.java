package com.valrovo.net.download;

/**
 * One queued download. Type 2 is a book's audio track: its item id and book id are the book
 * number and its order is the track's order, all kept as strings as the downloads table stores
 * them.
 */
public final class DownloadItem {
    /**
     * Type 2 is an audio track.
     */
    public int type;
    /**
     * FileDownloader's task id, also the downloads table's task_id.
     */
    int taskId;
    String path;
    private final String itemId;
    private final String bookId;
    private final String order;

    DownloadItem(int type, String itemId, String bookId, String order, int taskId, String path) {
        this.type = type;
        this.itemId = itemId;
        this.bookId = bookId;
        this.order = order;
        this.taskId = taskId;
        this.path = path;
    }

    public final String getItemId() {
        return itemId;
    }

    public final String getBookId() {
        return bookId;
    }

    public final String getOrder() {
        return order;
    }
}
