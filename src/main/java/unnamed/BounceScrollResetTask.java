package unnamed;

/**
* Clears the animating flag after a delayed bounce scroll.
* 
*/
class BounceScrollResetTask implements Runnable {
	
	BounceScrollResetTask(BounceScrollAnimatorListener listener) {
		this.listener = listener;
	}
	
	final BounceScrollAnimatorListener listener;

	@Override
	public void run() {
        // Clears only this flag. orientationChanging can still keep isAnimating true.
        listener.outer.animating = false;
        AppLog.verbose("RP-VideoPlayer", "delayed animateBounceScroll done.");
	}
};
