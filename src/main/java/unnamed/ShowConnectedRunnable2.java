/*
 * The sign-in step's hide action; it pushes the connected step onto the navigation stack.
 */
package unnamed;

class ShowConnectedRunnable2 implements Runnable {
	final FirstRunController controller;

	ShowConnectedRunnable2(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showConnected();
	}
}
