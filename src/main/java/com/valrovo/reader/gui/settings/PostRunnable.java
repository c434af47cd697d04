/*
 * Runs the move thread's callback on the handler's thread after the books are moved.
 */
package com.valrovo.reader.gui.settings;

final class PostRunnable implements Runnable {
    final MoveFilesThread owner;

    PostRunnable(MoveFilesThread owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.callback.run();
    }
}
