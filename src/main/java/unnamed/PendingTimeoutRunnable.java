/*
 * Runs after the pending step's delay and marks the server side ready, unless the step has already
 * proceeded.
 */
package unnamed;

class PendingTimeoutRunnable implements Runnable {
	final AccountPendingStep step;

	PendingTimeoutRunnable(AccountPendingStep step) {
		this.step = step;
	}

	@Override
	public void run() {
		if (!step.tookTooLong) {
			step.serverReady = true;
			step.maybeProceed();
		}
	}
}
