/*
 * Once the new player is prepared, starts playback, then the progress timer, then applies the
 * saved speed, all on player.mediaPlayer, the instance play has just built.
 */
package com.valrovo.audio;

import android.media.MediaPlayer;

final class TrackPreparedListener implements MediaPlayer.OnPreparedListener {
    final AudioPlayer player;

    TrackPreparedListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        System.out.println("### [set speed] onPrepared start");
        player.mediaPlayer.start();
        player.progressTimer.startTimer();
        player.updateSpeed();
    }
}
