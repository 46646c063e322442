/*
 * Runnable that cancels a device's recorded refresh future without interrupting it and then clears
 * the field, so tryCancelRefresh afterwards finds no refresh.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;

class StopRefreshTask implements Runnable {

	final RemoteDevice mdevice;

	StopRefreshTask(RemoteDevice device) {
		super();
		mdevice = device;
	}

	@Override
	public void run() {

		ScheduledFuture<?> refreshFuture = mdevice.getRefreshFuture();
		if (refreshFuture != null)
			refreshFuture.cancel(false);

		mdevice.setRefreshFuture((ScheduledFuture<?>) null);
	}
}
