/*
 * Lazily creates one shared dispatcher whose handler is bound to the main looper, so tasks posted
 * from any thread run on the main thread in the order they were posted.
 */
package com.altarel.IMP.configuration;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the app's main thread.
 */
public final class MainThreadDispatcher {

    private static MainThreadDispatcher instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadDispatcher() {
    }

    public static synchronized MainThreadDispatcher getInstance() {
        if (instance == null) {
            instance = new MainThreadDispatcher();
        }
        return instance;
    }

    public boolean post(Runnable task) {
        // Returns false when the main looper is quitting and the task was not queued.
        return handler.post(task);
    }
}
