/*
 * Ties one page download to the viewer. onStart shows the progress view. onFinished hides it and,
 * on success, decodes the page file from disk into the adapter's drawable slot and the PhotoView.
 * Pages count from 1, so page n is stored in adapter.drawables[n - 1].
 */
package com.valrovo.reader.engine.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows the progress bar while a page downloads, then shows the downloaded page and keeps its
 * drawable in the adapter's slot for that page.
 */
public final class PageDownloadCallback {
    private final PageScanViewer.PageScanAdapter adapter;
    private final View progress;
    private final int bookNumber;
    private final int volume;
    private final int page;
    private final PhotoView photoView;

    public PageDownloadCallback(PageScanViewer.PageScanAdapter adapter, View progress, int bookNumber, int volume, int page, PhotoView photoView) {
        this.adapter = adapter;
        this.progress = progress;
        this.bookNumber = bookNumber;
        this.volume = volume;
        this.page = page;
        this.photoView = photoView;
    }

    void onStart() {
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * The progress view is hidden on failure as well; only a successful download goes on to decode
     * the file.
     */
    void onFinished(boolean ok) {
        progress.setVisibility(View.GONE);
        if (!ok)
            return;
        Bitmap bitmap = BitmapFactory.decodeFile(PageScanFiles.getPageFile(bookNumber, volume, page).getAbsolutePath());
        // decodeFile gives null for a missing or undecodable file, and then the slot and the view
        // keep what they had.
        if (bitmap != null) {
            adapter.drawables[page - 1] = new BitmapDrawable(adapter.activity.getResources(), bitmap);
            photoView.setImageDrawable(adapter.drawables[page - 1]);
        }
    }
}
