/*
 * Adapts FileDownloader's callbacks to three abstract hooks for subclasses. progress, completed
 * and error reach a hook only while DownloadManager still has the task. After the hook, completed
 * and error call finish, which drops the item and its downloads row. pending, paused and warn do
 * nothing, so a paused download stays listed and stored.
 */
package com.valrovo.net.download;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

/**
 * FileDownloader listener that reports progress and the end of each download queued by
 * DownloadManager; once a download ends, DownloadManager forgets it. Events of a download
 * that was removed meanwhile are dropped.
 */
public abstract class DownloadListener<T> extends FileDownloadListener {

    public abstract void onProgress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes);

    public abstract void onStopSuccessful(BaseDownloadTask baseDownloadTask);

    public abstract void onStopUnSuccessful(BaseDownloadTask baseDownloadTask);

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        if (DownloadManager.getInstance().findByTaskId(task.getId()) != null) {
            onProgress(task, soFarBytes, totalBytes);
        }
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        // The hook runs before finish, so the subclass can still look up the item with
        // findByTaskId.
        if (DownloadManager.getInstance().findByTaskId(task.getId()) != null) {
            onStopSuccessful(task);
            DownloadManager.getInstance().finish(task.getId());
        }
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        // A failed download is forgotten just like a completed one, so tapping again starts it as
        // a new entry.
        if (DownloadManager.getInstance().findByTaskId(task.getId()) != null) {
            onStopUnSuccessful(task);
            DownloadManager.getInstance().finish(task.getId());
        }
    }

    @Override
    protected void warn(BaseDownloadTask task) {
    }
}
