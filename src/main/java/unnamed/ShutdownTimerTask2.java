/*
 * Timer task that calls its TransferManager's shutdown handler on the timer's thread.
 */
package unnamed;

import java.util.TimerTask;

class ShutdownTimerTask2 extends TimerTask {

	final TransferManager transferManager;

	ShutdownTimerTask2(TransferManager tm) {
		transferManager = tm;
	}

	@Override
	public void run() {
		transferManager.onShutdownTimerFired();
	}
}
