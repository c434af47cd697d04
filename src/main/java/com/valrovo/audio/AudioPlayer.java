/*
 * Keeps one app-wide MediaPlayer for a book's audio tracks and passes its events to the registered
 * TrackListeners. play looks up the book to find its resources folder, releases the old player,
 * and builds and prepares a new one on the track file, with TrackPreparedListener set to start
 * playback and TrackCompletionListener set to move on to the next track. ProgressTimer runs a
 * background thread that posts a ProgressTickRunnable about once a second to the handler from
 * setHandler, and each tick calls notifyProgress. Starting or stopping the timer also posts or
 * cancels an ongoing notification, sends a CHECK_MUSIC_PLAYING broadcast, and sends start or stop
 * events.
 */
package com.valrovo.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.MediaController;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valrovo.books.BooksActivity;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;
import com.hzy.lib7z.R;

import java.io.File;
import java.util.ArrayList;

public final class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
    /**
     * Created on first use by getInstance while the class lock is held.
     */
    private static AudioPlayer instance;
    private Context context;
    private SharedPreferences preferences;
    /**
     * play replaces this object for each track, so other classes must read the field again rather
     * than keep an older player.
     */
    MediaPlayer mediaPlayer;
    /**
     * Null before the first play and after stop; while it is null, the notification and all
     * listener events are skipped.
     */
    public Track currentTrack;
    private File trackFile;
    private Handler handler;
    /**
     * Set once by init; until then play and updateSpeed return at once.
     */
    private boolean initialized;
    public ProgressTimer progressTimer;
    /**
     * Listeners are called in the order they were added, on whichever thread raises the event; a
     * listener added twice is called twice.
     */
    ArrayList<TrackListener> listeners = new ArrayList<>();

    private AudioPlayer() {
        init(MainApplication.context);
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Example: 125000 ms is 125 s, which gives "02:05". Minutes are not wrapped into hours, so
     * 3725000 ms gives "62:05".
     */
    public static String formatTime(int ms) {
        final int totalSeconds = ms / 1000;
        final int minutes = totalSeconds / 60;
        final int seconds = totalSeconds % 60;
        return String.format("%1$02d:%2$02d", minutes, seconds);
    }

    private void notifyTrackStopped() {
        if (currentTrack == null) return;
        for (TrackListener listener : listeners) {
            listener.onTrackStop(currentTrack);
        }
    }

    /**
     * Only the first call builds the player, preferences and timer; later calls only replace the
     * stored context.
     */
    public final void init(Context context) {
        this.context = context;
        if (!initialized) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // initialized is still false at this point, so this call returns at once. The speed is
            // applied later, when TrackPreparedListener calls updateSpeed.
            updateSpeed();
            if (progressTimer == null) {
                progressTimer = new ProgressTimer();
            }
            initialized = true;
        }
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final void addListener(TrackListener listener) {
        listeners.add(listener);
    }

    public final void play(Track track) {
        if (track == null) return;
        if (!initialized) return;

        // The numeric bookId is turned into a string for the lookup, and the book's folder gives
        // the path of the track file.
        final BookEntry bookEntry = LibraryDatabase.getDefaultInstance().getBookByNumber(track.bookId + "");
        // A stop event for the old track is sent only when a different track is chosen; playing
        // the same bookId and order again sends none.
        if (currentTrack != null && (currentTrack.bookId != track.bookId || track.order != currentTrack.order)) {
            notifyTrackStopped();
        }
        currentTrack = track;
        trackFile = new File(bookEntry.getDirPath() + "/resources", track.fileName);

        try {
            // The old player is stopped when it is playing, and released in any state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Each track gets a new player, so the prepared listener set in init is not on it; the
            // listeners are attached here instead.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(trackFile.getPath());
            mediaPlayer.setOnPreparedListener(new TrackPreparedListener(this));
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new TrackCompletionListener(this));
        } catch (Exception e) {
            // A failure is only printed, and currentTrack already names the new track at this
            // point.
            e.printStackTrace();
        }
    }

    public final void stop() {
        mediaPlayer.stop();
        // The timer tells the listeners of the stop while the track is still current.
        progressTimer.stopTimer();
        trackFile = null;
        currentTrack = null;
    }

    public final void removeListener(TrackListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the speed from the music_panel_speed preference, which defaults to 1.0, and applies it
     * only on API 23 and above. On those versions it also starts the timer, which sends a start
     * event and posts the notification again.
     */
    public final void updateSpeed() {
        if (!initialized) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            float speed = preferences.getFloat("music_panel_speed", 1.0f);
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            progressTimer.startTimer();
        }
    }

    // MediaController.MediaPlayerControl implementation
    @Override
    public final boolean canPause() {
        return true;
    }

    @Override
    public final boolean canSeekBackward() {
        return true;
    }

    @Override
    public final boolean canSeekForward() {
        return true;
    }

    @Override
    public final int getAudioSessionId() {
        return 0;
    }

    @Override
    public final int getBufferPercentage() {
        return 0;
    }

    @Override
    public final int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public final int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public final boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Empty; it only serves the listener set in init, and play sets TrackPreparedListener on every
     * new player.
     */
    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
    }

    @Override
    public final void pause() {
        mediaPlayer.pause();
        // Stopping the timer also sends a stop event and removes the notification, so listeners
        // see a paused track as stopped.
        progressTimer.stopTimer();
    }

    @Override
    public final void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
        // One progress event is sent right away, so the new position shows without waiting for the
        // next tick.
        notifyProgress();
    }

    @Override
    public final void start() {
        mediaPlayer.start();
        // Each start creates a new timer thread, and the previous thread leaves its loop because
        // it no longer matches the thread field.
        progressTimer.startTimer();
    }

    public final void notifyProgress() {
        // The position is read and formatted before the null check, so the player is queried even
        // when no track is current.
        String formattedProgress = formatTime(getCurrentPosition());
        if (currentTrack == null) return;
        for (TrackListener listener : listeners) {
            listener.onTrackProgress(currentTrack, formattedProgress);
        }
    }

    public interface TrackListener {
        void onTrackStart(Track track);

        void onTrackProgress(Track track, String progress);

        void onTrackStop(Track track);
    }

    /**
     * The thread field also works as the stop signal: run keeps looping only while its own thread
     * is the one stored there. Replacing or clearing the field ends the old loop after its current
     * sleep.
     */
    public final class ProgressTimer implements Runnable {
        private Thread thread;
        private boolean running;

        public final void startTimer() {
            thread = new Thread(this);
            thread.start();
            running = true;
            showNotification();
            context.sendBroadcast(new Intent("CHECK_MUSIC_PLAYING"));
            if (currentTrack != null) {
                for (TrackListener listener : listeners) {
                    listener.onTrackStart(currentTrack);
                }
            }
        }

        public final boolean isRunning() {
            System.out.println("### isRunning = " + running);
            return running;
        }

        public final void stopTimer() {
            running = false;
            thread = null;
            context.sendBroadcast(new Intent("CHECK_MUSIC_PLAYING"));
            cancelNotification();
            notifyTrackStopped();
        }

        AudioPlayer getPlayer() {
            return AudioPlayer.this;
        }

        @Override
        public final void run() {
            // Each pass sleeps about one second and then posts a tick when running is set, so
            // listeners get progress on the handler's thread.
            while (thread == Thread.currentThread()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }

                if (running) {
                    // setHandler must have been called before the first tick is posted here.
                    handler.post(new ProgressTickRunnable(this));
                }
            }
        }
    }

    public final void cancelNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The id 1020 is the same one showNotification uses.
        notificationManager.cancel(1020);
    }

    public final void showNotification() {
        if (currentTrack == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the channel must exist before a notification is posted, so it is
            // created again on every call.
            createNotificationChannel();
        }
        Intent intent = new Intent(context, BooksActivity.class);
        // Tapping the notification opens BooksActivity in a new task, with the extra
        // from_notification set to true.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from_notification", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        final int icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            icon = com.Ghaemiyeh.tafserahsanolhadesj99358.R.drawable.ic_play_white_24dp;
        } else {
            icon = com.Ghaemiyeh.tafserahsanolhadesj99358.R.drawable.ic_play_black_24dp;
        }
        BookEntry bookEntry = LibraryDatabase.getDefaultInstance().getBookByNumber(currentTrack.bookId + "");

        // The title is parsed as HTML and shows the track title, followed by the book title in
        // small gray text. setOngoing stops the user from swiping the notification away.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "valrovo")
                        .setSmallIcon(icon)
                        .setContentTitle(Html.fromHtml(String.format("%s <font color='gray'><small>%s</small></font>", currentTrack.title, bookEntry.title)))
                        .setContentText(currentTrack.subtitle)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(currentTrack.subtitle))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting again under the same id replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(1020, builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        String channelName = context.getString(R.string.app_name);
        // The channel id must match the one passed to the builder in showNotification.
        NotificationChannel channel = new NotificationChannel("valrovo", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
