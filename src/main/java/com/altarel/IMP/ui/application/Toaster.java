package com.altarel.IMP.ui.application;

import android.os.SystemClock;
import android.widget.Toast;

/**
 * The app's short messages at the bottom of the screen. show puts a message up from any thread;
 * while it is up the Toaster is active, and showMessage replaces its text instead of stacking a
 * second one. Messages can be shown only while a screen of the app is in front.
 */
public final class Toaster {
    /** How long a short toast stays up. */
    private static final long SHORT_DURATION = 2000;

    private static Toaster instance;

    private Toast current;
    private long shownUntil;

    private Toaster() {
    }

    public static synchronized Toaster getInstance() {
        if (instance == null) {
            instance = new Toaster();
        }
        return instance;
    }

    /** Shows the message as a new toast; an empty message shows nothing. */
    public void show(final String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        App.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                current = Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT);
                current.show();
                shownUntil = SystemClock.uptimeMillis() + SHORT_DURATION;
            }
        });
    }

    /** True while the last toast is still up. */
    public boolean isActive() {
        return current != null && SystemClock.uptimeMillis() < shownUntil;
    }

    /** True while a screen of the app is in front to show a message over. */
    public boolean canShowMessage() {
        return App.getInstance().getCurrentActivity() != null;
    }

    /** Puts the message into the toast that is up, or shows it as a new one. */
    public void showMessage(final String message) {
        App.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    if (message == null || message.length() == 0) {
                        return;
                    }
                    current = Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT);
                } else {
                    current.setText(message);
                }
                current.show();
                shownUntil = SystemClock.uptimeMillis() + SHORT_DURATION;
            }
        });
    }
}
