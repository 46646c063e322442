/*
 * Done action of the tour step; it records first run as finished.
 */
package unnamed;

class FinishRunnable implements Runnable {
	final FirstRunController controller;

	FinishRunnable(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.finishFirstRun();
	}
}
