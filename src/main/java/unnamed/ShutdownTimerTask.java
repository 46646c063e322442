/*
 * Timer task that passes the shutdown timer's expiry to the owner's onShutdownTimer.
 */
package unnamed;

import java.util.TimerTask;

class ShutdownTimerTask extends TimerTask {
	final ServerTimeoutManager server;
	
	ShutdownTimerTask(ServerTimeoutManager owner) {
		this.server = owner;
	}
	
	@Override
	public void run() {
		this.server.onShutdownTimer();
	}
}
