package unnamed;

import android.animation.Animator;
import android.os.Handler;

/**
 * Handles resize animation flow control. On exit from an animation
 * we'll let it linger for a moment before applying the final scale and mode.
 */
class ResizeAnimatorListener implements Animator.AnimatorListener {

	ResizeAnimatorListener(VideoZoomController videoZoomController,
			float startScale, float endScale, ScaleMode endMode) {
		this.outer = videoZoomController;
		this.startScale = startScale;
		this.endScale = endScale;
		this.endMode = endMode;
	}

	final VideoZoomController outer;
	final float startScale;
	final float endScale;
	final ScaleMode endMode;

	/**
	 * On both end and cancel, applies endScale and endMode 100 ms later. A cancelled resize
	 * therefore still lands on the target mode.
	 */
	private void scheduleReset() {
		ResizeResetTask resetTask = new ResizeResetTask(this);
		Handler handler = new Handler();
		handler.postDelayed(resetTask, 100);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		scheduleReset();
		AppLog.verbose("RP-VideoPlayer", "animateResize animation cancel");
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		scheduleReset();
		AppLog.verbose("RP-VideoPlayer", "animateResize animation end");
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// no-op since we don't support repeats
	}

	@Override
	public void onAnimationStart(Animator animation) {
		outer.animating = true;
		// Seeds lastScale with the start value before the first update uses it.
		outer.lastScale = startScale;
	}
}
;
