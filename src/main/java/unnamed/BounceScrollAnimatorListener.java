package unnamed;

import android.animation.Animator;
import android.os.Handler;

/**
* Handles bounce scroll animation flow control.
* On exit from an animation we'll let it linger for a moment
* before clearing the animating flag.
*/
class BounceScrollAnimatorListener implements 
	Animator.AnimatorListener {
	
	BounceScrollAnimatorListener(VideoZoomController outer) {
		this.outer = outer;
	}
	
	final VideoZoomController outer;

	/**
	 * Runs on both end and cancel. It keeps animating set for another 100 ms, so move and
	 * setZoomLevel keep ignoring input.
	 */
	private void scheduleReset() {
	    BounceScrollResetTask resetTask = new BounceScrollResetTask(this);
	    Handler handler = new Handler();
	    handler.postDelayed(resetTask, 100);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	    scheduleReset();
	    AppLog.verbose("RP-VideoPlayer", "animateBounceScroll animation cancel");
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {
	    scheduleReset();
	    AppLog.verbose("RP-VideoPlayer", "animateBounceScroll animation end");
	}
	
	@Override
	public void onAnimationRepeat(Animator animation) {
	    // no-op since we don't support repeats
	}
	
	@Override
	public void onAnimationStart(Animator animation) {
	    // Blocks move and setZoomLevel from the first frame.
	    outer.animating = true;
	}
};
