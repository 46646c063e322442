package unnamed;

/**
* Requests a layout of the video view after a delay.
*/
class ResizeRequestTask implements Runnable {
	
	ResizeRequestTask(VideoZoomController outer) {
		this.outer = outer;
	}
	final VideoZoomController outer;
	
    @Override
    public void run() {
        // Lets a later size report match the new orientation.
        outer.videoView.requestLayout();
    }
};
