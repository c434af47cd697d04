/*
 * Runs one progress tick on the handler's thread by asking the timer's player to send progress
 * events.
 */
package com.valrovo.audio;

final class ProgressTickRunnable implements Runnable {
    final AudioPlayer.ProgressTimer timer;

    ProgressTickRunnable(AudioPlayer.ProgressTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void run() {
        timer.getPlayer().notifyProgress();
    }
}
