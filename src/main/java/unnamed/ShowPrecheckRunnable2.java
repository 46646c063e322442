/*
 * The sign-in step's no-account action; it pushes the precheck fragment onto the navigation stack.
 */
package unnamed;

class ShowPrecheckRunnable2 implements Runnable {
	final FirstRunController controller;

	ShowPrecheckRunnable2(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showPrecheck();
	}
}
