package com.altarel.util;

/**
 * Counts the app's activities between their onCreate and onDestroy.
 */
public final class ActivityLifecycle {
    private static int liveActivities;

    private ActivityLifecycle() {
    }

    public static synchronized void activityCreated() {
        liveActivities++;
    }

    public static synchronized void activityDestroyed() {
        if (liveActivities > 0) {
            liveActivities--;
        }
    }
}
