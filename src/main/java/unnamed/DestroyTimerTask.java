/*
 * Timer task fired by the manager's destroy timer: it clears the server's dying flag, logs, then
 * calls the manager's stopServer.
 */
package unnamed;

import java.util.TimerTask;

class DestroyTimerTask extends TimerTask {
	final ServerTimeoutManager server;
	
	DestroyTimerTask(ServerTimeoutManager owner) {
		this.server = owner;
	}
	
	@Override
	public void run() {
		if (MediaServer.getInstance() != null) {
			MediaServer.getInstance().setDying(false);
		}
		
		AppLog.debug("RP-MediaServer", "Destroying server because destroy timer finished");
		this.server.stopServer();
	}
}
