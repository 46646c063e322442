/*
 * The sign-in step's onBack action; it pushes the account-pending step onto the first-run stack.
 */
package unnamed;

class ShowAccountRunnable implements Runnable {
	final FirstRunController controller;

	ShowAccountRunnable(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showAccountPending();
	}
}
