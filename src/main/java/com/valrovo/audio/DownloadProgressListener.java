/*
 * Shows download progress for track files in the panel's list. Each callback finds the
 * DownloadItem for the task id through DownloadManager, parses its book id and order as integers,
 * and updates the first row with the same bookId and order. Progress sets state 0 along with a
 * percentage and a size text, a successful stop sets state 2, and an unsuccessful stop sets state
 * 3. The list is redrawn only when a row matches, and the search stops at the first match.
 */
package com.valrovo.audio;

import com.valrovo.net.download.DownloadItem;
import com.valrovo.net.download.DownloadListener;
import com.valrovo.net.download.DownloadManager;
import com.liulishuo.filedownloader.BaseDownloadTask;

final class DownloadProgressListener extends DownloadListener<TrackPanel.TrackItem> {
    final TrackPanel.TrackListAdapter adapter;

    DownloadProgressListener(TrackPanel.TrackListAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void onProgress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
        System.out.println("### Download Dic onProgress. task id = " + baseDownloadTask.getId());
        // getBookId and getOrder must hold decimal integers, because Integer.parseInt throws
        // NumberFormatException for anything else.
        DownloadItem downloadItem = DownloadManager.getInstance().findByTaskId(baseDownloadTask.getId());
        for (int i = 0; i < adapter.getCount(); i++) {
            final TrackPanel.TrackItem trackItem = adapter.getItem(i);
            // Both ids are parsed again for every row that is checked.
            boolean foundBook = trackItem.track.bookId == Integer.parseInt(downloadItem.getBookId());
            boolean foundTrack = trackItem.track.order == Integer.parseInt(downloadItem.getOrder());
            if (foundBook && foundTrack) {
                trackItem.state = 0;
                // The percentage is computed in float, so soFarBytes * 100 cannot overflow an int.
                // Example: 3145728 of 12582912 bytes gives 25. When totalBytes is 0, the division
                // does not throw; 0/0 gives NaN, which the cast turns into 0.
                trackItem.progress = (int) (soFarBytes * 100.0f / totalBytes);
                // Sizes are shown in MiB with two decimals and the default locale's decimal mark.
                // Example: 1572864 of 3145728 bytes reads 1.50/3.00 MB.
                trackItem.progressText = String.format("%.2f/%.2f MB", soFarBytes * 1f / 1024f / 1024f, totalBytes * 1f / 1024f / 1024f);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public final void onStopSuccessful(BaseDownloadTask baseDownloadTask) {
        System.out.println("### Download Dic onStopSuccessful. task id = " + baseDownloadTask.getId());
        DownloadItem downloadItem = DownloadManager.getInstance().findByTaskId(baseDownloadTask.getId());
        for (int i = 0; i < adapter.getCount(); i++) {
            final TrackPanel.TrackItem trackItem = adapter.getItem(i);
            boolean foundBook = trackItem.track.bookId == Integer.parseInt(downloadItem.getBookId());
            boolean foundTrack = trackItem.track.order == Integer.parseInt(downloadItem.getOrder());
            if (foundBook && foundTrack) {
                trackItem.state = 2;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public final void onStopUnSuccessful(BaseDownloadTask baseDownloadTask) {
        System.out.println("### Download Dic onStopUnSuccessful. task id = " + baseDownloadTask.getId());
        DownloadItem downloadItem = DownloadManager.getInstance().findByTaskId(baseDownloadTask.getId());
        for (int i = 0; i < adapter.getCount(); i++) {
            final TrackPanel.TrackItem trackItem = adapter.getItem(i);
            boolean foundBook = trackItem.track.bookId == Integer.parseInt(downloadItem.getBookId());
            boolean foundTrack = trackItem.track.order == Integer.parseInt(downloadItem.getOrder());
            if (foundBook && foundTrack) {
                // An unsuccessful stop gets state 3, which is kept apart from the state 2 of a
                // completed download.
                trackItem.state = 3;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
