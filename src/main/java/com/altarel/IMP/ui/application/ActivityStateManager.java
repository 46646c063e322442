package com.altarel.IMP.ui.application;

import com.altarel.IMP.scanner.MediaScanner;

/**
 * Keeps background work (the media scan) out of the way while a full-screen experience - the gallery, the
 * scene trimmer, the photo editor - is in front. Calls nest: the scan is suspended by the first and resumed
 * by the last.
 */
public class ActivityStateManager {
    private static final ActivityStateManager sInstance = new ActivityStateManager();

    private int mSuspendCount;

    public static ActivityStateManager getInstance() {
        return sInstance;
    }

    public synchronized void suspendBackgroundActivities() {
        // no scanner acquired (no library scan running): nothing to hold back
        if (mSuspendCount++ == 0 && MediaScanner.getInstance() != null) {
            MediaScanner.getInstance().suspend();
        }
    }

    public synchronized void resumeBackgroundActivities() {
        if (mSuspendCount > 0 && --mSuspendCount == 0 && MediaScanner.getInstance() != null) {
            MediaScanner.getInstance().resume();
        }
    }

    public void suspendBackgroundActivity() {
        suspendBackgroundActivities();
    }

    public void resumeBackgroundActivity() {
        resumeBackgroundActivities();
    }

    /** A full-screen experience comes to the front. */
    public void activate() {
        suspendBackgroundActivities();
    }

    /** The full-screen experience has gone. */
    public void deactivate() {
        resumeBackgroundActivities();
    }
}
