package unnamed;

/**
* Fits the video to the screen after a delayed orientation change.
*/
class OrientationFitTask implements Runnable {
	
	OrientationFitTask(VideoZoomController outer) {
		this.outer = outer;
	}
	
	final VideoZoomController outer;
	
    @Override
    public void run() {
        // Reads the surface size when it runs, not when it was posted.
        outer.orientationFitToScreen(outer.surfaceWidth, outer.surfaceHeight);
    }
};
