/*
 * The precheck step's proceed action; it shows the tour, or ends first run on TV.
 */
package unnamed;

class ShowTourRunnable2 implements Runnable {
	final FirstRunController controller;

	ShowTourRunnable2(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showTour();
	}
}
