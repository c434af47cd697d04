/*
 * Chooses the next track when one ends. It walks the book's tracks in the order
 * Track.getTracksForBook returns them and plays the first downloaded track whose order is above
 * the finished one. If there is none, it wraps to the first downloaded track. A track counts as
 * downloaded when its file exists in the resources folder.
 */
package com.valrovo.audio;

import android.media.MediaPlayer;

import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;

import java.io.File;

final class TrackCompletionListener implements MediaPlayer.OnCompletionListener {
    final AudioPlayer player;

    TrackCompletionListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // The timer is stopped first, while currentTrack still names the finished track.
        player.progressTimer.stopTimer();
        final Track currentTrack = player.currentTrack;
        if (currentTrack == null) return;

        final BookEntry bookEntry = LibraryDatabase.getDefaultInstance().getBookByNumber(currentTrack.bookId + "");
        Track newTrack = null, firstTrack = null;
        for (Track track : Track.getTracksForBook(currentTrack.bookId)) {
            final boolean downloaded = new File(bookEntry.getDirPath() + "/resources", track.fileName).exists();
            if (firstTrack == null && downloaded)
                firstTrack = track;
            if (track.order > currentTrack.order && downloaded) {
                newTrack = track;
                break;
            }
        }
        if (newTrack == null) {
            // Example: with orders 1, 2 and 5 downloaded and track 5 finishing, playback wraps to
            // order 1.
            newTrack = firstTrack;
        }
        if (newTrack != null) {
            player.play(newTrack);
        }
    }
}
