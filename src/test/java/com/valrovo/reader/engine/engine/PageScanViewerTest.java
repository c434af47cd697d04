/*
 * Drives the PageScanViewer activity under Robolectric with native graphics, so real JPEGs decode.
 * Page p is written p pixels wide, so each drawable's width tells which page the pager shows. open
 * builds the intent for book 7, volume 1 and idles the main looper before checks. The tests cover
 * pages read from disk in both directions, a missing page downloaded from a StubServer, toolbar
 * toggling on tap, and sharing the current page. tearDown releases the latch and stops the server,
 * so a handler still waiting does not outlive a failed test.
 */
package com.valrovo.reader.engine.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.TestSupport;
import com.valrovo.reader.MainApplication;
import com.valrovo.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageScanViewerTest {
    private StubServer stub;
    /**
     * One test's server handler waits on this latch before answering.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // Counting down here frees a handler still blocked when a test failed before its own
        // countDown.
        release.countDown();
        if (stub != null) stub.stop();
    }

    /** A page image whose width tells the page: page p is p pixels wide. */
    private static void writePage(File file, int page) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The height is fixed at 4, so only the width carries the page number.
            Bitmap.createBitmap(page, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static PageScanViewer open(int page, int maxPage, boolean rtl) {
        Intent intent = new Intent(MainApplication.context, PageScanViewer.class)
                .putExtra("book_number", 7).putExtra("page", page).putExtra("max_page", maxPage)
                .putExtra("vol", 1).putExtra("rtl", rtl);
        PageScanViewer activity = Robolectric.buildActivity(PageScanViewer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ViewPager pager(PageScanViewer activity) {
        return activity.findViewById(R.id.hacky_view_pager);
    }

    /** Widths of the images the pager's instantiated pages show, i.e. their page numbers. */
    private static Set<Integer> shownPages(PageScanViewer activity) {
        Set<Integer> pages = new TreeSet<>();
        ViewPager pager = pager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            Drawable d = ((android.widget.ImageView) pager.getChildAt(i).findViewById(R.id.photo)).getDrawable();
            // A page still loading has no drawable and is left out, so an empty set means nothing
            // is shown yet.
            if (d != null) pages.add(d.getIntrinsicWidth());
        }
        return pages;
    }

    @Test
    public void opensOnAskedPageFromDiskBothWays() throws Exception {
        for (int p = 1; p <= 5; p++) writePage(PageScanFiles.getPageFile(7, 1, p), p);

        PageScanViewer ltr = open(2, 5, false);
        // Left to right, page 2 sits at index 1, and the pager instantiates its neighbours, pages
        // 1 and 3.
        assertEquals(1, pager(ltr).getCurrentItem());
        assertEquals(Set.of(1, 2, 3), shownPages(ltr));

        PageScanViewer rtlLast = open(5, 5, true);
        // Right to left, the index is maxPage - page, so the last page 5 is index 0 with only
        // neighbour 4.
        assertEquals(0, pager(rtlLast).getCurrentItem());
        assertEquals(Set.of(4, 5), shownPages(rtlLast));

        PageScanViewer rtlFirst = open(1, 5, true);
        // Page 1 right to left is index 5 - 1 = 4, with only neighbour 2.
        assertEquals(4, pager(rtlFirst).getCurrentItem());
        assertEquals(Set.of(1, 2), shownPages(rtlFirst));
    }

    @Test
    public void missingPageIsDownloadedFromServer() throws Exception {
        File served = Files.createTempDirectory("scans").toFile();
        writePage(new File(served, "page3.jpg"), 3);
        // Files under served are available from the stub. The context below gives page 3's path
        // its own delayed handler.
        stub = StubServer.start(served);
        // Page 3 is held back until the progress bar has been seen.
        stub.server.createContext("/files/scans/7/1/3.jpg", exchange -> {
            try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            StubServer.send(exchange, 200, "image/jpeg", Files.readAllBytes(new File(served, "page3.jpg").toPath()));
        });
        // basefileurl points downloads at the stub, so page 3 is requested under
        // /files/scans/7/1/3.jpg.
        PreferenceManager.getDefaultSharedPreferences(MainApplication.context).edit()
                .putString("basefileurl", StubServer.HOST + "/files/").commit();

        PageScanViewer activity = open(3, 5, false);
        View page = pager(activity).getChildAt(0);
        // The handler is still blocked here, so the page must be showing its progress bar.
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress).getVisibility());
        release.countDown();

        // Polls for up to 200 × 50 ms until the downloaded image appears.
        for (int i = 0; i < 200 && shownPages(activity).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Set.of(3), shownPages(activity));
        // The download is saved at the page's disk location.
        assertTrue(PageScanFiles.getPageFile(7, 1, 3).isFile());
        assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void tapTogglesToolbar() {
        PageScanViewer activity = open(1, 2, false);
        View toolbar = activity.findViewById(com.google.android.material.R.id.action_bar);
        uk.co.senab.photoview.PhotoView photo = pager(activity).getChildAt(0).findViewById(R.id.photo);
        // The first tap hides the toolbar and the second shows it again.
        photo.getOnViewTapListener().onViewTap(photo, 1, 1);
        assertEquals(View.GONE, toolbar.getVisibility());
        photo.getOnViewTapListener().onViewTap(photo, 1, 1);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void shareSendsCurrentPageImage() throws Exception {
        for (int p = 1; p <= 3; p++) writePage(PageScanFiles.getPageFile(7, 1, p), p);
        // Right to left, opening page 1, so the shared bytes must be page 1's file.
        PageScanViewer activity = open(1, 3, true);
        activity.findViewById(R.id.share).performClick();

        // The started activity wraps the ACTION_SEND intent in EXTRA_INTENT, so the send intent is
        // taken from there.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(PageScanFiles.getPageFile(7, 1, 1).toPath()), in.readAllBytes());
        }
    }
}
