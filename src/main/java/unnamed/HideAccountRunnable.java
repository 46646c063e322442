/*
 * Done action of the account-pending step; it pops the navigation stack back to its root.
 */
package unnamed;

class HideAccountRunnable implements Runnable {
	final FirstRunController controller;

	HideAccountRunnable(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.stack.popToRoot(false);
	}
}
