package com.altarel.IMP.activity.photocollageeditor;

import android.view.MotionEvent;

/**
 * Anything an editor hands its touch events to: a gesture detector of its own kind.
 */
public interface TouchHandler {
    boolean onTouchEvent(MotionEvent event);
}
