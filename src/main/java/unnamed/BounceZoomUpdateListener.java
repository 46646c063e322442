/*
 * On each bounce zoom frame, moves the previous scale into lastScale and takes the animated value
 * as the new scale. It then lets adjustZoom recompute the margins around the visible centre before
 * requesting a layout.
 */
package unnamed;

import android.animation.ValueAnimator;

/**
* Handles bounce zoom animation updates.
*
*/
class BounceZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	
	BounceZoomUpdateListener(VideoZoomController outer) {
		this.outer = outer;
	}
	
	final VideoZoomController outer;

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
        outer.lastScale = outer.scale;
        outer.scale = (Float) animation.getAnimatedValue();
        AppLog.verbose("RP-VideoPlayer", "animateResize update: scale = " + outer.scale);
        outer.adjustZoom(outer.lastScale, outer.scale);
        outer.videoView.requestLayout();

	}
};
