/*
 * Runs a device's notification registration once, records the time, and reschedules itself when
 * connectTo asked for another refresh while it was running.
 */
package unnamed;

import android.os.SystemClock;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class RefreshTask2 implements Runnable {

	final NimbusDevice device;
	String mediaType = null;

	RefreshTask2(NimbusDevice device, String mediaType) {
		this.device = device;
		this.mediaType = mediaType;

	}

	/*
	 * Re-registers for device notifications; if another refresh was requested
	 * in the meantime, schedules this task again after 5 seconds.
	 */
	@Override
	public void run() {

		AppLog.debug("RP-NimbusDevice", "deltaForNimbus ++");

		// The connected flag guards against a second run overlapping this one and is cleared again
		// at the end.
		if (!device.isConnected()) {
			device.setConnected(true);
			// refreshing is cleared before registering, so only a request made during registration
			// leads to a rescheduled run; otherwise the held future is cleared so connectTo can
			// schedule again.
			device.setRefreshing(false);
			device.registerNotifications();
			device.setLastRefreshTime(SystemClock.elapsedRealtime());

			if (device.isRefreshing()) {
				device.setRefreshFuture(device.scheduleTaskExecutor.schedule(
						device.refreshTask2, 5000, TimeUnit.MILLISECONDS));
			} else {
				device.setRefreshFuture((ScheduledFuture) null);
			}

			device.setConnected(false);
		}
		
		AppLog.debug("RP-NimbusDevice", "deltaForNimbus --");
	}
}
