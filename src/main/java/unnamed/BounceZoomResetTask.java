/*
 * Runs 100 ms after a bounce zoom ends or is cancelled. It snaps the scale to the bounce target,
 * clears the bounce type, and clears the animating flag that made zoom and move input be ignored.
 */
package unnamed;

/**
* Applies the final bounce zoom state after a delay.
*/
class BounceZoomResetTask implements Runnable {
	
	BounceZoomResetTask(BounceZoomAnimatorListener listener) {
		this.listener = listener;
	}
	
	final BounceZoomAnimatorListener listener;

	@Override
	public void run() {
        listener.outer.scale = listener.finalScale;
        listener.outer.bounceType = BounceType.BounceNone;
        listener.outer.animating = false;
        AppLog.verbose("RP-VideoPlayer", "delayed animateBounceZoom done.");
	}
};
