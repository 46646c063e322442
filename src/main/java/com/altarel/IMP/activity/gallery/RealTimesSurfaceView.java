/*
 * Every touch event goes to both a scale detector and a gesture detector, and one shared gesture
 * state keeps a zoom and a scroll from running at the same time. onScaleBegin claims the state for
 * zooming from idle or from scrolling. onScroll marks scrolling only when no zoom is active.
 * onScaleEnd and the up and cancel handling in onTouchEvent return the state to idle. Double taps
 * go to an optional listener, and single taps confirmed not to be part of a double tap are
 * reported as clicks.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

/**
 * Surface view that tracks scroll and zoom gestures one at a time:
 * once a zoom begins scrolling is ignored, and a scroll only starts when not zooming.
 */
public class RealTimesSurfaceView extends SurfaceView implements 
GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
	/**
	 * Values of mGestureState; exactly one of them is current at any time.
	 */
	private static final int GESTURE_NONE = 0;
	private static final int GESTURE_ZOOMING = 1;
	private static final int GESTURE_SCROLLING = 2;
	
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private int mGestureState;

	private SurfaceViewOnDoubleTapListener mOnDoubleTapListener;
	
	public interface SurfaceViewOnDoubleTapListener {
		/** Called when the surface view receives a double tap. */
		boolean surfaceViewOnDoubleTap(MotionEvent event);
	}
	
	public RealTimesSurfaceView(Context context) {
		super(context);
		init();
	}
	
	public RealTimesSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	

	/* Disables the 'quickscale' gesture of the scale detector.
	 */
	@TargetApi(19)
	private void disableQuickScale() {
		// setQuickScaleEnabled exists only from API 19, so older devices keep the detector's
		// default behaviour.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			mScaleGestureDetector.setQuickScaleEnabled(false);
		}
	}
	
	private void init() {
		Context context = this.getContext();
		mGestureState = GESTURE_NONE;
		mGestureDetector = new GestureDetector(context, this);
		// With long press off, holding a finger down never reaches onLongPress.
		mGestureDetector.setIsLongpressEnabled(false);

		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		disableQuickScale();
	}
	
	/** Sets the listener notified when this view receives a double tap. */
	public void setOnDoubleTapListener(SurfaceViewOnDoubleTapListener listener) {
		mOnDoubleTapListener = listener;
	}
	
	public SurfaceViewOnDoubleTapListener getOnDoubleTapListener() {
		return mOnDoubleTapListener;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// With no listener, or when the listener returns false, the double tap is reported as
		// unhandled.
		return (mOnDoubleTapListener != null && mOnDoubleTapListener.surfaceViewOnDoubleTap(event));
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return true;
	}

	// OnGestureListener methods.
	
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A scroll during a zoom is ignored and leaves the zoom state alone; otherwise the state
		// becomes scrolling, which onScaleBegin can still take over.
		if (mGestureState == GESTURE_ZOOMING) {
			return false;
		} else {
			mGestureState = GESTURE_SCROLLING;
			return false;
		}
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (mGestureState == GESTURE_ZOOMING) {

		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// A zoom may start from idle or take over a scroll; a begin while already zooming is
		// refused.
		if (mGestureState == GESTURE_NONE || mGestureState == GESTURE_SCROLLING) {
			mGestureState = GESTURE_ZOOMING;
			return true;
		}
		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (mGestureState == GESTURE_ZOOMING) {
			mGestureState = GESTURE_NONE;
		}
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector runs first, so a zoom that begins on this event is already recorded
		// when the gesture detector calls onScroll.
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		// Reset the gesture state when a scroll ends or the gesture is cancelled.
		switch (event.getActionMasked()) {
		// Lifting any finger ends a scroll but not a zoom; a zoom is cleared only by onScaleEnd or
		// a cancel.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			if (mGestureState == GESTURE_SCROLLING) {
				mGestureState = GESTURE_NONE;
			} 
			return true;
		case MotionEvent.ACTION_CANCEL:
			mGestureState = GESTURE_NONE;
			return true;
		}
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// The detector confirms a single tap only after the double-tap window passes, so a click
		// fires only for taps that did not become a double tap.
		return performClick();
	}
}
