package com.valrovo.reader.engine.engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

/**
 * Sends the current page's image to other apps, through the app's FileProvider
 * (authority <package>.fileprovider); a page not yet on disk has nothing to share.
 */
public final class ShareClickListener implements View.OnClickListener {
    private final Activity activity;
    private final ViewPager pager;
    private final boolean rtl;
    private final int maxPage;
    private final int bookNumber;
    private final int vol;

    public ShareClickListener(Activity activity, ViewPager pager, boolean rtl, int maxPage, int bookNumber, int vol) {
        this.activity = activity;
        this.pager = pager;
        this.rtl = rtl;
        this.maxPage = maxPage;
        this.bookNumber = bookNumber;
        this.vol = vol;
    }

    @Override
    public void onClick(View view) {
        // The same mapping as the adapter's: items run from page 1, or from maxPage when rtl.
        int position = pager.getCurrentItem();
        // With rtl and maxPage 10, item 0 is page 10 and item 9 is page 1; without rtl, item 0 is
        // page 1.
        int page = rtl ? maxPage - position : position + 1;
        File file = PageScanFiles.getPageFile(bookNumber, vol, page);
        // A page not yet downloaded is skipped without any message.
        if (!file.exists())
            return;
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths the
        // provider declares.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
