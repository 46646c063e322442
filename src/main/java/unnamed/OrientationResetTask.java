package unnamed;

/**
* Clears the orientation change flag after a delay.
*/
class OrientationResetTask implements Runnable {
	
	OrientationResetTask(VideoZoomController outer) {
		this.outer = outer;
	}
	
	final VideoZoomController outer;
	
    @Override
    public void run() {
        // Ends the isAnimating window opened by the orientation notice.
        outer.orientationChanging = false;
    }
};
