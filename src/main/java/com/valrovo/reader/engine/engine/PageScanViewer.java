/*
 * Shows the scanned pages of one book volume full screen in a swipeable pager, with one zoomable
 * image per page. The activity reads the book, volume, start page, page count and direction from
 * its intent, builds the adapter with them, and then moves the pager to the start page. The
 * adapter turns each pager position into a one-based page number. It shows the page file from
 * storage when that file decodes, and otherwise hands the page to the downloader.
 */
package com.valrovo.reader.engine.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrovo.net.ImageLoaderFactory;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PageScanViewer extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        // Theme and window feature are set before super.onCreate and setContentView, because
        // requesting a window feature after the content is set throws.
        setTheme(R.style.Theme_picture);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(bundle);
        setContentView(R.layout.activity_picture_viewer);
        final View toolbar = findViewById(com.google.android.material.R.id.action_bar);
        ViewPager viewPager = this.findViewById(R.id.hacky_view_pager);
        // Missing extras give 0, so an intent without them yields an empty pager, while the
        // direction defaults to right-to-left.
        int bookNumber = getIntent().getIntExtra("book_number", 0);
        int page = getIntent().getIntExtra("page", 0);
        int maxPage = getIntent().getIntExtra("max_page", 0);
        int vol = getIntent().getIntExtra("vol", 0);
        boolean rtl = getIntent().getBooleanExtra("rtl", true);
        // Taps on any page image go to one listener, which is handed the action bar view.
        viewPager.setAdapter( new PageScanAdapter(bookNumber, page, vol, maxPage, rtl, new ToolbarTapListener(this, toolbar), this) );
        // Items are zero-based; with rtl, page 1 of 10 maps to item 10 - 1 = 9, the reverse of
        // the adapter's mapping.
        if (rtl)
            viewPager.setCurrentItem(maxPage - page);
        else
            viewPager.setCurrentItem(page - 1);
        // The true argument draws pages in reverse order while the transformer animates them.
        viewPager.setPageTransformer(true, new ScanPageTransformer());


        findViewById(R.id.back).setOnClickListener(new BackClickListener(this));
        findViewById(R.id.share).setVisibility(View.VISIBLE);
        // Sharing is handed the live pager along with the book's direction, page count, number and
        // volume.
        findViewById(R.id.share).setOnClickListener(new ShareClickListener(this, viewPager, rtl, maxPage, bookNumber, vol));
    }

    /**
     * Each created item is the inflated view itself, so isViewFromObject compares by identity and
     * destroyItem removes that same view.
     */
    public static final class PageScanAdapter extends PagerAdapter {
        private final int bookNumber;
        private final int startPage;
        private final int volume;
        private int maxPage;
        private boolean rightToLeft;
        private PhotoViewAttacher.OnViewTapListener photoListener;
        private final PageScanDownloader downloader;
        final ImageLoader imageLoader;
        public BitmapDrawable[] drawables;
        final AppCompatActivity activity;

        public PageScanAdapter(int bookNumber, int startPage, int volume, int maxPage, boolean rightToLeft, PhotoViewAttacher.OnViewTapListener photoListener, AppCompatActivity activity) {
            this.bookNumber = bookNumber;
            this.startPage = startPage;
            this.volume = volume;
            this.maxPage = maxPage;
            this.rightToLeft = rightToLeft;
            this.photoListener = photoListener;
            drawables = new BitmapDrawable[maxPage];
            imageLoader = ImageLoaderFactory.getImageLoader(activity);
            downloader = new PageScanDownloader(bookNumber, activity);
            this.activity = activity;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            viewGroup.removeView((View) object);
        }

        @Override
        public final int getCount() {
            return maxPage;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int page) {
            // Positions are zero-based and pages one-based, so without rtl position 3 shows page
            // 4.
            page++;
            // right-to-left books list their pages in reverse order
            if (rightToLeft) {
                // Position 0 of 10 becomes page 10 - 1 + 1 = 10; the result runs from 1 to maxPage.
                page = maxPage - page + 1;
            }
            Context context = container.getContext();

            // The view is inflated without a parent and added by hand, because the pager expects
            // the item to be inside the container when this returns.
            final View view = RelativeLayout.inflate(context, R.layout.page_scan_container, null);
            container.addView(view);

            PhotoView photoView = view.findViewById(R.id.photo);
            final View progress = view.findViewById(R.id.progress);
            photoView.setOnViewTapListener(photoListener);

            File file = PageScanFiles.getPageFile(bookNumber, volume, page);
            Bitmap bitmap = null;
            if (file != null) {
                // decodeFile gives null for a missing or undecodable file, and that case falls
                // through to the download.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            } else {
                // The callback keeps this item's progress and image views, so the fetched page
                // lands in the item that asked for it.
                downloader.download(volume, page, new PageDownloadCallback(this, progress, bookNumber, volume, page, photoView));
            }

            return view;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }
}
