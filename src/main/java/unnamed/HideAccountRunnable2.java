/*
 * Precheck timeout action; it pops the whole navigation stack back to its root step.
 */
package unnamed;

class HideAccountRunnable2 implements Runnable {
	final FirstRunController controller;

	HideAccountRunnable2(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.stack.popToRoot(false);
	}
}
