/*
 * The account-pending step's onTour action; it pushes the precheck fragment onto the navigation
 * stack.
 */
package unnamed;

class ShowPrecheckRunnable implements Runnable {
	final FirstRunController controller;

	ShowPrecheckRunnable(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showPrecheck();
	}
}
