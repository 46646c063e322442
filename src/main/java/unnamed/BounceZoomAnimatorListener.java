package unnamed;

import android.animation.Animator;
import android.os.Handler;

/**
* Handles bounce zoom animation flow control.
* On exit from an animation we'll let it linger for a moment
* before applying the final scale and clearing the animating flag.
*/
class BounceZoomAnimatorListener implements 
	Animator.AnimatorListener {
	
	BounceZoomAnimatorListener(VideoZoomController outer, float finalScale) {
		this.outer = outer;
		this.finalScale = finalScale;
	}
	
	final VideoZoomController outer;
	final float finalScale;

	/**
	 * On both end and cancel, the reset runs 100 ms later. It sets finalScale and clears
	 * bounceType and animating, so a cancelled bounce still records the bound as the scale.
	 */
	private void scheduleReset() {
	    BounceZoomResetTask resetTask = new BounceZoomResetTask(this);
	    Handler handler = new Handler();
	    handler.postDelayed(resetTask, 100);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	    scheduleReset();
	    AppLog.verbose("RP-VideoPlayer", "animateBounceZoom animation cancel");
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {
	    scheduleReset();
	    AppLog.verbose("RP-VideoPlayer", "animateBounceZoom animation end");
	}
	
	@Override
	public void onAnimationRepeat(Animator animation) {
	    // no-op since we don't support repeats
	}
	
	@Override
	public void onAnimationStart(Animator animation) {
	    // Blocks further zoom and move input until the reset task runs.
	    outer.animating = true;
	}
};
