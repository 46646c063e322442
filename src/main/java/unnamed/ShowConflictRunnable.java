/*
 * The create-account success action; it opens the sign-in step flagged as a Facebook account
 * conflict.
 */
package unnamed;

class ShowConflictRunnable implements Runnable {
	final FirstRunController controller;

	ShowConflictRunnable(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.showSignInDialog(true);
	}
}
