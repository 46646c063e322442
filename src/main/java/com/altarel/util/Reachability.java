/*
 * Watches connectivity broadcasts and runs one of two callbacks, depending on whether the device
 * has a connected active network. register attaches this receiver for CONNECTIVITY_ACTION on a
 * handler bound to the given looper, or to a minimum-priority thread it creates when none was
 * given. unregister detaches it and quits only such an owned thread. The callbacks and
 * registration state share one lock with onReceive's read of the callbacks.
 */
package com.altarel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class Reachability extends BroadcastReceiver {
    private final Object lock = new Object();
    private final Context context;
    private Handler handler;
    private Looper looper;
    private Runnable onReachable, onUnreachable;
    private boolean registered;
    private HandlerThread thread;

    public Reachability(Context context) {
        this(context, null);
    }

    /**
     * A null looper makes register create and own a HandlerThread of its own.
     */
    public Reachability(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
    }

    /**
     * Used by isConnected: true only when a ConnectivityManager exists and its active network
     * reports connected, and no active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivityManager != null) {
              NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
                if (activeNetwork.isConnected()) {
                	isConnected = true;
                } else {
                	isConnected = false;
                }
              } else {
                  // not connected to the internet
                isConnected = false;
              }
        }
        return isConnected;
    }
    
    /**
     * A second call while registered does nothing.
     */
    public void register() {
        synchronized (lock) {
            if (registered) return;

            if (looper == null) {
                thread = new HandlerThread("reachability");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();

                looper = thread.getLooper();
            }

            handler = new Handler(looper);

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // The handler selects the thread that onReceive, and therefore each callback, runs on;
            // it is not the caller's thread.
            context.registerReceiver(this, filter, null, handler);
            registered = true;
        }
    }

    /**
     * Does nothing when not registered. The looper is cleared only for an owned thread, so the
     * next register creates a fresh thread, while a looper supplied by the caller is kept for
     * reuse.
     */
    public void unregister() {
        synchronized (lock) {
            if (!registered) return;

            context.unregisterReceiver(this);

            if (thread != null) {
                thread.quit();
                thread = null;
                looper = null;
            }

            handler = null;
            registered = false;
        }
    }

    /**
     * Callbacks are copied under the lock and run outside it, so a slow callback does not block
     * the setters or unregister. The choice uses a fresh isConnected check, not the intent's
     * extras, and exceptions are printed so they do not escape onReceive.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Runnable onReachable, onUnreachable;

            synchronized (lock) {
                onReachable = this.onReachable;
                onUnreachable = this.onUnreachable;
            }

            // Skips the connectivity lookup when no callback is set.
            if (onReachable == null && onUnreachable == null) return;

            if (isConnected()) {
                if (onReachable != null) onReachable.run();
            } else {
                if (onUnreachable != null) onUnreachable.run();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
    	return isNetworkConnected(context);
    }

    /**
     * Passing null clears the callback; onReceive reads it under the same lock.
     */
    public void setOnReachable(Runnable onReachable) {
        synchronized (lock) {
            this.onReachable = onReachable;
        }
    }

    public void setOnUnreachable(Runnable onUnreachable) {
        synchronized (lock) {
            this.onUnreachable = onUnreachable;
        }
    }
}
