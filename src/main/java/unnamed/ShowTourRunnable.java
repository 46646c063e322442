/*
 * The connected step's proceed action; it shows the tour, or finishes first run on TV.
 */
package unnamed;

class ShowTourRunnable implements Runnable {
	final FirstRunController controller;

	ShowTourRunnable(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showTour();
	}
}
