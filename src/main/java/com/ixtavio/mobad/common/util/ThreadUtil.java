/*
 * Queues a task on a handler for the main looper, so it runs later on the main thread, even when
 * posted from the main thread.
 */
package com.ixtavio.mobad.common.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
