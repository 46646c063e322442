/*
 * Drives each frame of a fit/fill transition. scaleMode is held at ZoomLevel while intermediate
 * scales apply, and the target mode is restored only by the delayed reset task. Each frame
 * re-centres the margins through adjustZoom from the previous scale to the new one.
 */
package unnamed;

import android.animation.ValueAnimator;

/**
* Handles resize animation updates.
*/
class ResizeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	
	ResizeUpdateListener(VideoZoomController outer) {
		this.outer = outer;
	}
	
	final VideoZoomController outer;

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
        outer.scaleMode = ScaleMode.ZoomLevel;
        outer.lastScale = outer.scale;
        outer.scale = (Float) animation.getAnimatedValue();
        AppLog.verbose("RP-VideoPlayer", "animateResize update: scale = " + outer.scale);
        outer.adjustZoom(outer.lastScale, outer.scale);
        outer.videoView.requestLayout();
	}
};
