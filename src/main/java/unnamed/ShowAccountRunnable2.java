/*
 * The create-account step's onBack action; it also pushes the account-pending step onto the stack.
 */
package unnamed;

class ShowAccountRunnable2 implements Runnable {
	final FirstRunController controller;

	ShowAccountRunnable2(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showAccountPending();
	}
}
