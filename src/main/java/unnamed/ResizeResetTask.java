/*
 * Runs 100 ms after a resize animation ends or is cancelled: it fixes the scale at the resize
 * target, switches to the target mode and clears the animating flag.
 */
package unnamed;

/**
 * Applies the final resize state after a delay.
 */
class ResizeResetTask implements Runnable {

	ResizeResetTask(ResizeAnimatorListener listener) {
		this.listener = listener;
	}

	final ResizeAnimatorListener listener;

	@Override
	public void run() {
		listener.outer.scale = listener.endScale;
		listener.outer.scaleMode = listener.endMode;
		listener.outer.animating = false;
		AppLog.verbose("RP-VideoPlayer", "delayed animateResize done.");
	}
};
