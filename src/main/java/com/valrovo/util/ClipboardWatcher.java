/*
 * Debounces clipboard changes. Each change that leaves a non-empty primary clip cancels any
 * pending run of the task and posts it again 400 ms later, so a burst of changes triggers the task
 * once.
 */
package com.valrovo.util;

import android.content.ClipboardManager;
import android.os.Handler;

final class ClipboardWatcher implements ClipboardManager.OnPrimaryClipChangedListener {

    final Handler handler;
    final Runnable task;

    ClipboardWatcher(Handler handler, Runnable task) {
        this.handler = handler;
        this.task = task;
    }

    @Override
    public final void onPrimaryClipChanged() {
        // Nothing is scheduled while ClipboardHelper has no clipboard manager.
        if (ClipboardHelper.clipboardManager == null) {
            return;
        }

        if (ClipboardHelper.clipboardManager.getPrimaryClip() != null
                && ClipboardHelper.clipboardManager.getPrimaryClip().getItemCount() != 0) {
            // For example, changes at 0 ms and 300 ms run the task once, at 700 ms.
            handler.removeCallbacks(task);
            handler.postDelayed(task, 400);
        }
    }
}
