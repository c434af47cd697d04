/*
 * Drives the track panel of BooksActivity end to end under Robolectric. setUp writes a three-track
 * book with only track 1 on disk and puts a 1 MiB t2.mp3 on StubServer. Each test then opens the
 * panel by tapping the book and checks rows, download states, playback and notifications through
 * the adapter, AudioPlayer, DownloadManager and NotificationManager. SpeedMediaPlayer stands in
 * for every MediaPlayer so that speed and duration reads behave. waitFor and TestSupport.idleUntil
 * advance the main looper so that asynchronous callbacks land before the asserts.
 */
package com.valrovo.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.valrovo.TestSupport;
import com.valrovo.books.BooksActivity;
import com.valrovo.net.download.DownloadManager;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;
import com.valrovo.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackPanelTest.SpeedMediaPlayer.class)
public class TrackPanelTest {
    /**
     * Robolectric's MediaPlayer with the playback params that a device's player keeps, and a device's
     * duration of 0 before a source is set (the panel's controls read it).
     */
    @Implements(MediaPlayer.class)
    public static class SpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1, so a read before any set sees normal speed rather than null.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected int getDuration() {
            // With no MediaInfo, meaning no source has been set yet, this returns 0 instead of the
            // shadow's own result. Otherwise it returns the provider's 100000 ms from setUp.
            return getMediaInfo() == null ? 0 : super.getDuration();
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            // Returns whatever setPlaybackParams last stored.
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // Replaces the whole params object, so a later get sees exactly this one.
            this.params = params;
        }
    }

    Context context;
    StubServer server;
    /**
     * The book's resources folder, where track files count as downloaded and where the download
     * test expects t2.mp3 to land.
     */
    File resources;
    /**
     * Row id returned by addBook, needed to delete the book in the download test.
     */
    long bookId;
    BooksActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets the shared instances before anything uses them, so state from an earlier test
        // does not carry over.
        TestSupport.resetSingletons();
        context = MainApplication.appContext;
        // The server root holds one file, 7/t2.mp3, made of 1048576 zero bytes. t1 and t3 are
        // absent there, so the tests expect t2 to download and t3 to fail.
        File files = new File(context.getFilesDir(), "server");
        new File(files, "7").mkdirs();
        Files.write(new File(files, "7/t2.mp3").toPath(), new byte[1048576]);
        server = StubServer.start(files);
        // Points basefileurl at StubServer's /files/ path. commit is synchronous, so the value is
        // on disk before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("basefileurl", StubServer.HOST + "/files/").commit();
        File dir = new File(context.getFilesDir(), "book7");
        resources = new File(dir, "resources");
        resources.mkdirs();
        // Tab-separated rows of order, file, title and subtitle, written in the order 2, 1, 3. The
        // panel must list them by order as One, Two, Three.
        Files.write(new File(dir, "tracks.txt").toPath(), "2\tt2.mp3\tTwo\tSecond part\n1\tt1.mp3\tOne\tFirst part\n3\tt3.mp3\tThree\tThird part\n".getBytes());
        // An empty t1.mp3 is enough for track 1 to show as Downloaded (state 2), while t2 and t3
        // start at state 1.
        new File(resources, "t1.mp3").createNewFile();
        bookId = LibraryDatabase.getDefaultInstance().addBook(new BookEntry("Tafsir", "author", "1390", dir.getPath(), "", 7, 1, 2, 3, "", "1", "fa", 1));
        // Every source reports a 100000 ms (100 s) duration and no preparation delay, so prepare
        // completes at once. This lets the 40 s step in the playback test reach the end of a track
        // that was sought to 65 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp.
        server.stop();
    }

    /** Starts the books screen and taps the book, as the user does. */
    TrackPanel.TrackListAdapter openPanel(Intent intent) throws Exception {
        // Builds, creates, starts and resumes BooksActivity, passing the intent only when one is
        // given.
        activity = (intent == null ? Robolectric.buildActivity(BooksActivity.class)
                : Robolectric.buildActivity(BooksActivity.class, intent)).setup().get();
        // Runs queued main-looper work so the books fragment has filled its list before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // With an intent, as from the notification, no book is tapped; the activity is expected to
        // open the panel by itself.
        if (intent == null) {
            ListView books = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.books_container).getView();
            // Clicks row 0, the only book in this library.
            books.performItemClick(books.getChildAt(0), 0, 0);
        }
        ListView list = activity.findViewById(R.id.track_list);
        TrackPanel.TrackListAdapter adapter = (TrackPanel.TrackListAdapter) list.getAdapter();
        // The track list fills asynchronously, so this waits until all three rows from tracks.txt
        // are in.
        TestSupport.idleUntil(() -> adapter.getCount() == 3);
        return adapter;
    }

    /** Like TestSupport.idleUntil, moving the main looper's clock on: FileDownloader delays its callbacks a little. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms real sleep plus 20 ms of looper time. That is about 5 s of
        // wall clock and 10 s of simulated time before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Asserts after the loop, so a condition that is never met fails the test instead of
        // returning quietly.
        assertTrue(done.getAsBoolean());
    }

    void tap(TrackPanel.TrackListAdapter adapter, int position) {
        // Builds a fresh row for the position and clicks it directly. The row's own click
        // listener, not a ListView item click, must start the download or playback.
        View row = adapter.getView(position, null, activity.findViewById(R.id.track_list));
        row.performClick();
    }

    /** The pause/resume button of the newest controls that a panel shows. */
    static View pauseButton() {
        // Takes the last window view, the newest added, and looks up the platform
        // MediaController's pause button id inside it.
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1).findViewById(com.android.internal.R.id.pause);
    }

    int[] states(TrackPanel.TrackListAdapter adapter) {
        int[] states = new int[adapter.getCount()];
        // Snapshot of each row's state in list order, so whole rows can be compared at once with
        // assertArrayEquals.
        for (int i = 0; i < states.length; i++) states[i] = adapter.getItem(i).state;
        return states;
    }

    @Test
    public void tappingABookListsItsTracksAndATapOutsideCloses() throws Exception {
        TrackPanel.TrackListAdapter adapter = openPanel(null);
        assertEquals("Tafsir", ((TextView) activity.findViewById(R.id.track_panel_title)).getText().toString());
        View row = adapter.getView(0, null, null);
        assertEquals("One", ((TextView) row.findViewById(R.id.track_title)).getText().toString());
        assertEquals("First part", ((TextView) row.findViewById(R.id.track_subtitle)).getText().toString());
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.track_status)).getText().toString());
        assertEquals("Two", adapter.getItem(1).track.title);
        assertEquals("Three", adapter.getItem(2).track.title);
        // Track 1 has its file and is 2, shown as Downloaded above; tracks 2 and 3 have none and
        // are 1.
        assertArrayEquals(new int[]{2, 1, 1}, states(adapter));
        assertEquals(View.GONE, activity.findViewById(R.id.track_loading).getVisibility());
        // Opening the panel also shows playback controls in their own window, even before anything
        // plays.
        View pause = pauseButton();
        assertTrue(pause.isShown());

        // A click on the panel's background closes it: the panel view leaves the hierarchy and the
        // controls are hidden with it.
        activity.findViewById(R.id.track_panel).performClick();
        assertNull(activity.findViewById(R.id.track_panel));
        assertFalse(pause.isShown());
    }

    @Test
    public void aTappedTrackDownloadsWithProgressAFailedOneShowsAndDeleteBookDropsTheQueue() throws Exception {
        TrackPanel.TrackListAdapter adapter = openPanel(null);
        ArrayList<Integer> shown = new ArrayList<>();
        // Records track 3's state on each dataset change, to prove the failure is pushed to the
        // list and not only stored in the item.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                shown.add(adapter.getItem(2).state);
            }
        });
        // Gives StatFs figures of 1000 total, free and available blocks for the files directory,
        // so space queries there do not read as zero.
        org.robolectric.shadows.ShadowStatFs.registerStats(context.getFilesDir(), 1000, 1000, 1000);
        tap(adapter, 1);
        // The tap sets state 0 at once, before any byte arrives.
        assertEquals(0, adapter.getItem(1).state);
        // Android starts FileDownloader's service when asked; Robolectric only records the request.
        TestSupport.idleUntil(() -> shadowOf(MainApplication.instance).peekNextStartedService() != null);
        // Creates the recorded FileDownloadService by hand and delivers its start command so the
        // download can run.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class,
                shadowOf(MainApplication.instance).getNextStartedService()).create().startCommand(0, 1);
        // Back to state 2 once the whole file is written.
        waitFor(() -> adapter.getItem(1).state == 2);
        assertEquals(1048576, new File(resources, "t2.mp3").length());
        // Progress reads as current/total in MB with two decimals. 1048576 bytes is 1.00 MB, and
        // the current part may be 0.xx or 1.00 depending on the last tick seen.
        assertTrue(adapter.getItem(1).progressText.matches("[01]\\.\\d\\d/1\\.00 MB"));

        // t3.mp3 is not on the server, so its download fails. The row must show state 3 and
        // Download failed, the last notified state must be 3, and the failed item must leave the
        // DownloadManager queue.
        tap(adapter, 2);
        waitFor(() -> adapter.getItem(2).state == 3);
        assertEquals(3, (int) shown.get(shown.size() - 1));
        assertEquals("Download failed", ((TextView) adapter.getView(2, null, null).findViewById(R.id.track_status)).getText().toString());
        assertTrue(DownloadManager.getInstance().getDownloads().isEmpty());

        // A second tap queues t3 again. Deleting the book must then drop that entry both from
        // DownloadManager and from the downloads table.
        tap(adapter, 2);
        assertEquals(1, DownloadManager.getInstance().getDownloads().size());
        LibraryDatabase.getDefaultInstance().deleteBook(bookId, 7, false);
        assertTrue(DownloadManager.getInstance().getDownloads().isEmpty());
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(LibraryDatabase.getDefaultInstance().getDatabase(), "downloads"));
        // Unbinds FileDownloader from the service created by hand above, so the binding does not
        // outlive this test.
        FileDownloader.getImpl().unBindService();
    }

    @Test
    public void aDownloadedTrackPlaysTicksAndIsFollowedByTheNextOneAndTheNotificationOpensItsPanel() throws Exception {
        // Creates t2.mp3 as well, so tracks 1 and 2 both count as downloaded and playback can move
        // from 1 to 2 without a download.
        new File(resources, "t2.mp3").createNewFile();
        TrackPanel.TrackListAdapter adapter = openPanel(null);
        ArrayList<String> events = new ArrayList<>();
        AudioPlayer player = AudioPlayer.getInstance();
        // Logs start, progress and stop events as strings such as "1 at 01:05", so their order can
        // be checked later.
        player.addListener(new AudioPlayer.TrackListener() {
            public void onTrackStart(Track track) { events.add("start " + track.order); }
            public void onTrackProgress(Track track, String progress) { events.add(track.order + " at " + progress); }
            public void onTrackStop(Track track) { events.add("stop " + track.order); }
        });
        // Tapping a downloaded row plays it, and idle lets prepare and start run.
        tap(adapter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        View pause = pauseButton();
        assertEquals("Pause", pause.getContentDescription().toString());
        // State 4 marks the playing track 1; track 2 is downloaded (2) and track 3 is not (1).
        assertArrayEquals(new int[]{4, 2, 1}, states(adapter));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Notification 1020 carries the track title and the book title, separated by whitespace,
        // in its title, and the track subtitle in its text.
        Notification notification = shadowOf(notifications).getNotification(1020);
        assertTrue(shadowOf(notification).getContentTitle().toString().matches("One\\s+Tafsir"));
        assertEquals("First part", shadowOf(notification).getContentText().toString());

        // Pausing stops playback, flips the button to Play and removes the notification.
        pause.performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play", pause.getContentDescription().toString());
        assertNull(shadowOf(notifications).getNotification(1020));
        // While paused, this seeks to 65000 ms and stores speed 1.5. After resuming, updateSpeed
        // applies that speed, and the params report 1.5 because SpeedMediaPlayer keeps them.
        player.seekTo(65000);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("music_panel_speed", 1.5f).commit();
        pause.performClick();
        assertTrue(player.isPlaying());
        player.updateSpeed();
        assertEquals(1.5f, player.mediaPlayer.getPlaybackParams().getSpeed(), 0);
        // 65000 ms is reported for track 1 as 01:05, that is 1 minute 5 seconds.
        TestSupport.idleUntil(() -> events.contains("1 at 01:05"));
        // Four idle seconds let the controls hide themselves, and a click on the track sheet shows
        // them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(pause.isShown());
        activity.findViewById(R.id.track_sheet).performClick();
        assertTrue(pause.isShown());

        events.clear();
        // Keeps the first MediaPlayer so the test can check it is released when its track ends.
        MediaPlayer first = player.mediaPlayer;
        // From about 65 s into a 100 s track, 40 more seconds pass its end, so completion fires
        // and the next track starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // Track 1's stop must come before track 2's start.
        assertTrue(events.indexOf("stop 1") >= 0 && events.indexOf("stop 1") < events.indexOf("start 2"));
        // END is the state a shadow player reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(2, player.currentTrack.order);
        // The playing marker (4) moved to track 2, and track 1 is back to downloaded.
        assertArrayEquals(new int[]{2, 4, 1}, states(adapter));

        // The notification's content intent carries from_notification. Opening the activity with
        // it must show the same book's panel without a book being tapped.
        Intent intent = shadowOf(shadowOf(notifications).getNotification(1020).contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("from_notification", false));
        openPanel(intent);
        assertEquals("Tafsir", ((TextView) activity.findViewById(R.id.track_panel_title)).getText().toString());

        events.clear();
        // Stopping cancels the notification and reports stop for the current track 2.
        player.stop();
        assertNull(shadowOf(notifications).getNotification(1020));
        assertTrue(events.contains("stop 2"));
    }
}
