package com.valrovo.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;

/**
 * Watches the system clipboard; the manager is kept in a static field.
 */
public final class ClipboardHelper {

    static ClipboardManager clipboardManager;

    /**
     * Runs the task on the calling thread 400 ms after a non-empty copy, once for a burst of copies.
     */
    public static void watchClipboard(Context context, Runnable task) {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The Handler binds to the calling thread's looper, which that thread must have. Each call
        // adds one more listener.
        clipboardManager.addPrimaryClipChangedListener(new ClipboardWatcher(new Handler(), task));
    }
}
