package com.altarel.IMP.ui.application;

import android.app.Activity;

/**
 * The state of the app's user interface as screens ask about it.
 */
public class AppState {
    private static final AppState sInstance = new AppState();

    public static AppState getInstance() {
        return sInstance;
    }

    /** Overlays (a page's header and controls) may be shown while an activity of the app is in front. */
    public boolean isOverlayAllowed() {
        Activity activity = App.getInstance().getCurrentActivity();
        return activity != null && !activity.isFinishing();
    }
}
