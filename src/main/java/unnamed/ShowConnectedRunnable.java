/*
 * The account-pending step's onConnected action; it pushes the connected step onto the navigation
 * stack.
 */
package unnamed;

class ShowConnectedRunnable implements Runnable {
	final FirstRunController controller;

	ShowConnectedRunnable(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showConnected();
	}
}
