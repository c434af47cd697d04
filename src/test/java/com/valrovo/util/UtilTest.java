/*
 * Robolectric tests of the util helpers: the language picker that LanguageSelector runs as an rx
 * Observable, two runners that do work off the main thread behind a dialog, clipboard watching
 * with a delay, and small HTML, density and typeface helpers. Dialogs are found through
 * Robolectric's shadows. The main looper is idled by hand wherever a click or timer posts work to
 * it.
 */
package com.valrovo.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.TestSupport;
import com.valrovo.reader.gui.logic.LocaleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        activity = Robolectric.setupActivity(AppCompatActivity.class);
    }

    /**
     * Depth-first search of the view tree for the first ListView, or null when there is none. The
     * stub MaterialDialog puts its item list in as the dialog's custom view.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    /**
     * Records every onNext, onError and onCompleted as next, error and done. Entries may be added
     * after this returns, once the dialog is answered.
     */
    private List<String> selectLanguage() {
        List<String> events = new ArrayList<>();
        Observable.create(new LanguageSelector(activity))
                .subscribe(o -> events.add("next"), e -> events.add("error"), () -> events.add("done"));
        return events;
    }

    @Test
    public void languageIsAskedOnceAndStored() {
        List<String> events = selectLanguage();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(events.isEmpty());

        // Clicking position 2 only marks it as chosen in the single-choice list. The stub hands
        // the index to the callback when the positive button is pressed, and the test expects that
        // item to store en.
        findList(dialog.getWindow().getDecorView()).performItemClick(null, 2, 2);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("[next, done]", events.toString());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(activity).getString("lang", null));
        assertEquals("en", LocaleHelper.getLocale(activity).getLanguage());

        // With a language stored, a second subscription emits next and done at once and shows no
        // second dialog.
        assertEquals("[next, done]", selectLanguage().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void okWithoutAChosenLanguageClosesAndStoresNothing() {
        List<String> events = selectLanguage();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With nothing chosen, the stub's positive button returns without calling the selection
        // callback, yet next and done must still arrive and no lang is stored.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("[next, done]", events.toString());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("lang", null));
        assertEquals("en_US", LocaleHelper.getLocale(activity).toString());
    }

    @Test
    public void runnersWorkOffMainThreadBehindProgressDialog() throws Exception {
        for (int runner = 0; runner < 2; runner++) {
            final Thread[] worker = new Thread[1];
            Runnable work = () -> worker[0] = Thread.currentThread();
            // ProgressRunner takes the message before the activity, the reverse of LoadingRunner.
            if (runner == 0) LoadingRunner.showLoadingAndRun(activity, "Loading", work);
            else ProgressRunner.showProgressAndRun("Working", activity, work);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Up to 500 rounds of 10 ms, about 5 s. Sleeping lets the worker thread run, and
            // idling lets the main looper handle whatever the runner posts to it.
            for (int i = 0; i < 500 && dialog.isShowing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(dialog.isShowing());
            assertNotNull(worker[0]);
            assertNotSame(Looper.getMainLooper().getThread(), worker[0]);
        }
    }

    @Test
    public void copyBurstRunsTaskOnceAfter400msAndEmptyClipRunsNothing() {
        final int[] runs = new int[1];
        ClipboardHelper.watchClipboard(activity, () -> runs[0]++);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("a", "one"));
        clipboard.setPrimaryClip(ClipData.newPlainText("a", "two"));
        // Both copies come at the same clock time. At 399 ms nothing has run, and at 400 ms the
        // task has run once, not twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(0, runs[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, runs[0]);

        // An empty clipboard must not run the task, even a second later.
        clipboard.clearPrimaryClip();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, runs[0]);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void textAndSizeHelpers() {
        // <br/> becomes a newline, and <hr /> becomes a line of ten dashes between newlines.
        assertEquals("a\nb\n----------\nc", HtmlUtils.htmlToText("a<br/>b<hr />c"));
        assertEquals("", HtmlUtils.htmlToText(null));
        assertTrue(HtmlUtils.wrapInBlueFont("x").contains("<font color='#0d47a1'>x</font>"));
        assertEquals(20f, DpUtils.dpToPx(10), 0f);

        TextView view = new TextView(activity);
        TypefaceHelper.applyTypeface(view, Typeface.BOLD);
        assertEquals(Typeface.BOLD, view.getTypeface().getStyle());
    }
}
