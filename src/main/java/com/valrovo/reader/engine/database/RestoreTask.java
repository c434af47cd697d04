package com.valrovo.reader.engine.database;

import java.io.File;
import java.io.IOException;

/**
 * Restores the backup chosen in the restore dialog: the live database is closed, overwritten with
 * the backup and reopened, and the observers are told on the dialog's handler.
 */
final class RestoreTask implements Runnable {
    final RestoreChoiceListener listener;
    final int which;

    RestoreTask(RestoreChoiceListener listener, int which) {
        this.listener = listener;
        this.which = which;
    }

    @Override
    public final void run() {
        final LibraryDatabase libraryDatabase = LibraryDatabase.getDefaultInstance();
        try {
            // The live database is closed before its file is overwritten.
            libraryDatabase.close();
            LibraryDatabase.replaceDatabaseWith(new File(this.listener.backupDir, this.listener.items[this.which]));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reopens the database even when the copy failed, so the observers are told in either case
        // and see whichever file is now in place.
        libraryDatabase.getDatabase();
        // Observers are told on the handler's thread, not on the thread running this task.
        this.listener.handler.post(libraryDatabase::notifyBookObservers);
    }
}
