/*
 * Base for remote media devices that refresh their library on a one-thread scheduled executor and
 * react to app and network events. The constructor subscribes to suspend, resume, connect and
 * disconnect notifications; handleNotification updates the resumed, Wi-Fi and cellular flags, then
 * pauses or resumes the refresh. The stored refresh task and its future are the shared state:
 * connectTo and resumeIncrementalRefresh schedule the task only after tryCancelRefresh clears the
 * way, StopRefreshTask cancels it on the executor, and disconnect shuts the executor down. Every
 * can* check here returns false.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.net.NetworkInfo;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RemoteDevice extends MediaDevice implements Observer {

	/**
	 * Created lazily by createLibraryThread and shut down and set to null by disconnect, so it is
	 * null between a disconnect and the next createLibraryThread.
	 */
	protected ScheduledExecutorService scheduleTaskExecutor = null;
	/**
	 * Future of the last scheduled refresh; null means none is recorded, which tryCancelRefresh
	 * treats as free to schedule.
	 */
	protected ScheduledFuture<?> refreshFuture = null;
	Long refreshCounter = new Long(0);
	private Runnable refreshTask = null;

	/**
	 * All three flags start true, so a new device counts as online and in the foreground until a
	 * notification says otherwise.
	 */
	private boolean cellularConnected = true;
	private boolean wifiConnected = true;
	private boolean appResumed = true;
	int failedConnectionCount = 0;

	protected RemoteDevice(Context context, int state, String id, String name, int port) {
		super(context, state, id, name, port);
		registerNotifications();
	}

	private void registerNotifications() {
		NotificationCenter.getInstance().addObserver(this, "app.suspending");
		NotificationCenter.getInstance().addObserver(this, "app.resumed");
		NotificationCenter.getInstance().addObserver(this,
				"com.altarel.nm.didConnect");
		NotificationCenter.getInstance().addObserver(this,
				"com.altarel.nm.didDisconnect");
	}


	protected synchronized ScheduledFuture<?> getRefreshFuture() {
		return refreshFuture;
	}

	public synchronized boolean isAppResumed() {
		return appResumed;
	}

	public synchronized boolean isCellularConnected() {
		return cellularConnected;
	}

	/**
	 * True when either the cellular or the Wi-Fi flag is set; false only once both have been
	 * cleared by disconnect notifications.
	 */
	public synchronized boolean isOnCellular() {
		return isCellularConnected() || wifiConnected;
	}

	protected synchronized Runnable getRefreshTask() {
		return refreshTask;
	}

	protected void resetFailedConnections() {
		AppLog.debug("RPremoteDevice", "resetNberOfFailedConnectionIntent ++");
		failedConnectionCount = 0;
		AppLog.debug("RPremoteDevice", "resetNberOfFailedConnectionIntent --");
	}

	public void stop() {
		AppLog.debug("RPremoteDevice", "InitThread ++ ");

		// createLibraryThread comes first because it also creates the executor when absent; its
		// result is stored and scheduled to run at once.
		setRefreshTask(createLibraryThread());
		if (scheduleTaskExecutor != null) {
			setRefreshFuture(scheduleTaskExecutor.schedule(getRefreshTask(), 0,
					TimeUnit.MILLISECONDS));
		}

		AppLog.debug("RPremoteDevice", "InitThread -- ");
	}

	protected synchronized void setRefreshTask(Runnable refreshTask) {
		this.refreshTask = refreshTask;
	}

	@Override
	public void connectTo(String options, int priority) {
		// Only bit 0 of priority matters: 1 or 3 start a refresh, 0 or 2 do nothing; an already
		// connected device is also left alone.
		if ((priority & 0x1) != 0) {
			AppLog.debug("RPremoteDevice",
					"beginRefreshGroupWithOptions ++");
			if (!isConnected()) {
				AppLog.debug("RPremoteDevice",
						"beginRefreshGroupWithOptions not refreshing yet");

				setRefreshTask(createLibraryThread());
				// The new task is scheduled only if no earlier refresh is recorded or it could be
				// cancelled; otherwise it is stored but not scheduled.
				if (tryCancelRefresh() == true) {
					AppLog.debug("RPremoteDevice",
							"beginRefreshGroupWithOptions forcing refresh");
					if (getRefreshTask() != null) {
						setRefreshFuture(scheduleTaskExecutor.schedule(getRefreshTask(), 0, TimeUnit.SECONDS));
					} else
						AppLog.error("RPremoteDevice",
								"No task have been defined");
				} else {
					AppLog.warning("RPremoteDevice",
							"No task have been scheduled");
				}
			}
			AppLog.debug("RPremoteDevice",
					"beginRefreshGroupWithOptions --");
		}
	}

	@Override
	public void handleNotification(String notification, Object data,
			Object sender) {
		AppLog.debug("RPremoteDevice", "handleNotification  ++");
		if (notification.equals("app.suspending")) {
			setAppResumed(false);
			stopIncrementalRefresh();
		} else if (notification.equals("app.resumed")) {
			setAppResumed(true);
			resumeIncrementalRefresh();
		} else if (notification.equals("com.altarel.nm.didConnect")) {
			// data must be a NetworkInfo. A match sets the Wi-Fi flag; otherwise the cellular flag
			// changes.
			if (NetworkInfoHelper.isConnectionType((NetworkInfo) data)) {
				setWifiConnected(true);
			} else
				setCellularConnected(true);
			resumeIncrementalRefresh();
		} else if (notification.equals("com.altarel.nm.didDisconnect")) {
			if (NetworkInfoHelper.isConnectionType((NetworkInfo) data)) {
				setWifiConnected(false);
			} else
				setCellularConnected(false);

			stopIncrementalRefresh();
		}
		AppLog.debug("RPremoteDevice", "handleNotification  --");
	}

	protected synchronized void setRefreshFuture(ScheduledFuture<?> refreshFuture) {
		this.refreshFuture = refreshFuture;
	}


	@Override
	public boolean canPlay(MediaItem item) {
		return false;
	}

	@Override
	public boolean canPlayGroup(MediaItemGroup group) {
		return false;
	}

	public synchronized void setAppResumed(boolean appResumed) {
		this.appResumed = appResumed;
	}

	public synchronized void setCellularConnected(boolean cellularConnected) {
		this.cellularConnected = cellularConnected;
	}

	@Override
	public boolean canUpload(MediaItem item) {
		return false;
	}


	@Override
	public boolean canDelete(MediaItem item) {
		return false;
	}

	@Override
	public  synchronized void close() {
		// Leaves the device with no executor, task or future, and the refresh counter at zero.
		disconnect();
		setRefreshTask((Runnable)null);
		setRefreshFuture((ScheduledFuture<?>) null);
		refreshCounter = new Long(0);

	}

	@Override
	public boolean canRename(MediaItem item) {
		return false;
	}

	public synchronized void setWifiConnected(boolean wifiConnected) {
		this.wifiConnected = wifiConnected;
	}
	protected int addFailedConnections( int increment) {
		AppLog.debug("RPremoteDevice", "resetNberOfFailedConnectionIntent ++");
		// Returns the new total, e.g. a count of 2 with increment 1 returns 3; a negative
		// increment lowers it.
		failedConnectionCount = failedConnectionCount + increment;
		AppLog.debug("RPremoteDevice", "resetNberOfFailedConnectionIntent --");
		return failedConnectionCount;
	} 	 

	@Override
	public boolean canBrowse(MediaItem item) {
		return false;
	}
	@Override
	public  synchronized void disconnect()
	{
		if (scheduleTaskExecutor != null) {
			AppLog.debug("RPremoteDevice",
					"endRefresh mScheduleTaskExecutor.shutdown");
			// shutdownNow interrupts a running refresh and drops queued ones; nulling the field
			// lets the next createLibraryThread build a fresh executor.
			scheduleTaskExecutor.shutdownNow();
			scheduleTaskExecutor = null;
			setRefreshFuture((ScheduledFuture<?>)null);

			AppLog.debug("RPremoteDevice", "endRefresh 2");
		}

		super.disconnect();

	}
	public synchronized int stopIncrementalRefresh() {
		AppLog.debug(
				"RPremoteDevice",
				"stopIncrementalRefresh ++ for : "
						+ getId());

		if (scheduleTaskExecutor != null) {

			if (getRefreshFuture() != null) {
				// Runs only when a refresh future exists and the app is suspended or both network
				// flags are false.
				if ( (!isAppResumed())
						|| (!isOnCellular()) ) {
					AppLog.debug(
							"RPremoteDevice",
							"inside stopIncrementalRefresh for : "
									+ getId());
					// The cancel is queued on the same one-thread executor, so it runs after any
					// task already running there finishes; the failure count is reset right away.
					scheduleTaskExecutor.schedule(new StopRefreshTask(this), 0,
							TimeUnit.SECONDS);

					resetFailedConnections();
				}
			}
		}
		// state 1 is the unreachable state
		if ((!isOnCellular()) && getState2() != 1) {
			AppLog.debug(
					"RPremoteDevice",
					"inside stopIncrementalRefresh setting STATE_UNREACHABLE for : "
							+ getId());
			setState(1);
		}
		AppLog.debug(
				"RPremoteDevice",
				"stopIncrementalRefresh  --for : "
						+ getId());

		return 0;
	}

	/**
	 * Reschedules the stored task at once only when no refresh is pending or the pending one was
	 * cancelled, and the resumed flag and the cellular or Wi-Fi flag are true. Always returns 0.
	 */
	public synchronized int resumeIncrementalRefresh() {
		AppLog.debug(
				"RPremoteDevice",
				"resumeIncrementalRefresh ++  for : "
						+ getId());

		AppLog.debug(
				"RPremoteDevice",
				"resumeIncrementalRefresh getState() : "
						+ getState2());

		AppLog.debug("RPremoteDevice",
				"resumeIncrementalRefresh mScheduleTaskExecutor : "
						+ scheduleTaskExecutor);
		if (scheduleTaskExecutor != null) {

			if (tryCancelRefresh() == true) {
				if ( (isOnCellular()) && (isAppResumed())) {
					AppLog.debug(
							"RPremoteDevice",
							"resumeIncrementalRefresh inside  for : "
									+ getId());

					if (getRefreshTask() != null) {
						setRefreshFuture(scheduleTaskExecutor.schedule(getRefreshTask(), 0, TimeUnit.SECONDS));
					}
				}

			}
		}
		AppLog.debug(
				"RPremoteDevice",
				"resumeIncrementalRefresh --  for : "
						+ getId());
		return 0;
	}

	/**
	 * Creates the single-thread executor on first use; callers store the returned Runnable as the
	 * refresh task.
	 */
	public Runnable createLibraryThread() {
		AppLog.debug("RPremoteDevice", "createLibraryThreadAndRunnable ++ ");

		if (scheduleTaskExecutor == null)
			scheduleTaskExecutor = Executors.newScheduledThreadPool(1);

		AppLog.debug("RPremoteDevice", "createLibraryThreadAndRunnable -- ");

		return null;
	}

	/**
	 * Returns true when no future is recorded or cancel(false) succeeds. Future.cancel returns
	 * false for a task that already completed or was cancelled, so a finished refresh left in
	 * refreshFuture yields false until the field is set to null.
	 */
	protected synchronized boolean tryCancelRefresh() {
		boolean cancellationConfirmed = false;
		if (refreshFuture == null)
			cancellationConfirmed = true;
		else if ((refreshFuture != null) && (refreshFuture.cancel(false)))
			cancellationConfirmed = true;
		return cancellationConfirmed;
	}
}
