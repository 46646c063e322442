package com.altarel.IMP.ui.application;

import com.altarel.IMP.scanner.MediaScanner;

/**
 * Keeps background work (the media scan) out of the way while a full-screen experience - the gallery, the
 * scene trimmer, the photo editor - is in front. Calls do not nest: the gallery suspends again when it opens
 * a URI and resumes once when it closes, so the first suspend holds the scan back and the next resume lets it go on.
 */
public class ActivityStateManager {
    private static final ActivityStateManager sInstance = new ActivityStateManager();

    /** The scanner a suspend held back (null while none is); the resume lets that one go on. */
    private MediaScanner mSuspendedScanner;

    public static ActivityStateManager getInstance() {
        return sInstance;
    }

    public synchronized void suspendBackgroundActivities() {
        // no scanner acquired (no library scan running): nothing to hold back
        if (mSuspendedScanner == null) {
            mSuspendedScanner = MediaScanner.getInstance();
            if (mSuspendedScanner != null) {
                mSuspendedScanner.suspend();
            }
        }
    }

    public synchronized void resumeBackgroundActivities() {
        if (mSuspendedScanner != null) {
            mSuspendedScanner.resume();
            mSuspendedScanner = null;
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
