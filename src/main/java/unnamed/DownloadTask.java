/*
 * Base for downloads run by the shared DownloadManager: enqueue hands the task over, the manager
 * starts it only when canStart passes, and logTiming queues it again.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

public abstract class DownloadTask extends BaseTransfer {
	
	protected long startOffset;
	protected DownloadManager manager = DownloadManager.getInstance();
	protected static int idCounter = 0;
	
	protected DownloadTask() {
	}

	
	@Override
	public synchronized void onStart() {
		super.onStart();
		synchronized (DownloadTask.class) {
			// The class lock keeps tag numbers unique across tasks starting on different pool
			// threads, so the first three starts get DL0, DL1 and DL2.
			logTag = "DL" + idCounter++;
		}
		if (null != transferItem) {
			transferItem.onExtraData(url, request, requestHeaders);
		}
	}
	
	public void setStartOffset(long offset) {
		startOffset = offset;
	}
	
	@Override
	public void markCompleted() {

		super.markCompleted();
	}
	
	public void enqueue() {
		manager.enqueue(this);
	}
	
	@Override
	public void logTiming() {
		super.logTiming();
		AppLog.debug("RP-Transfer", "restarting " + this);
		enqueue();
	}
	
	@Override
	public void run() {}
	
	public boolean canStart() {

		// The network must be up and an item attached; while the transfer manager is suspended
		// that is enough, otherwise the item's device must be found and in state 3.
		if (NetworkMonitor2.getInstance().isNetworkAvailable() && null != transferItem) {
			if (TransferManager.getInstance().isSuspended()) {
				return true;
			}
			// Must have a device/connector id
			String deviceId = transferItem.getItemId();
			MediaDevice device = DeviceManager.getInstance().getDeviceById(deviceId);
			if ((null != device) && (3 == device.getState2())) {
				return true;
			}
			AppLog.verbose("RP-Transfer", "download waiting for cloud");
		} else {
			AppLog.verbose("RP-Transfer", "download waiting for network");
		}
		return false;
	}
}
