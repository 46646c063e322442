/*
 * The create-account step's back action from setBackAction; it pushes the connected step onto the
 * stack.
 */
package unnamed;

class ShowConnectedRunnable3 implements Runnable {
	final FirstRunController controller;

	ShowConnectedRunnable3(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showConnected();
	}
}
