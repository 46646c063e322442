package com.altarel.IMP.activity.stickeredphotoeditor;

import android.view.MotionEvent;

import com.altarel.IMP.activity.photocollageeditor.TouchHandler;

/**
 * Follows the turn of a two-finger gesture: the angle (degrees) by which the line between the
 * first two pointers has turned since the second finger went down.
 */
public class RotationDetector implements TouchHandler {

    public interface RotationListener {
        void onRotation(RotationDetector detector);
    }

    private final RotationListener listener;
    private float startAngle;
    private float angle;
    private boolean active;

    public RotationDetector(RotationListener listener) {
        this.listener = listener;
    }

    /** Turn since the gesture began, in degrees (clockwise on screen is positive). */
    public float getAngle() {
        return angle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startAngle = lineAngle(event);
                    angle = 0f;
                    active = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() >= 2) {
                    float turn = lineAngle(event) - startAngle;
                    // Keep the turn within (-180, 180] so crossing the axis does not jump.
                    while (turn > 180f) {
                        turn -= 360f;
                    }
                    while (turn <= -180f) {
                        turn += 360f;
                    }
                    angle = turn;
                    listener.onRotation(this);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                return true;
            default:
                return false;
        }
    }

    private static float lineAngle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
