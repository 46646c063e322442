/*
 * Runs the older TransferTask queue on a single worker thread and passes the newer Transfer calls
 * through to TransferQueue. Enqueue and removal change queue under lock and call notifyAll; the
 * worker in run takes the first startable task from nextTransferToStart, adds it to
 * activeTransfers and starts or continues it, and ends once the manager is paused, stopped, or
 * suspended with an empty queue. handleNotification reacts to sign-in, sign-out and app lifecycle
 * events, holding wake and Wi-Fi locks while backgrounded and arming a ten-minute shutdown timer
 * when background transfers are off. After enqueue, removal and sign-out the whole ordered queue
 * is rewritten to the TransferRestoration listener under the current user id. initialize has to
 * run before any task can start, since the concurrency limits stay zero until then.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.transfermanager.transfer.TranscodingTransfer;
import com.altarel.transcoder.HelixVideoTranscoder;

import lib.base.common.transfers.TransferQueue;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Receives notification-center events through handleNotification, is torn down by close, and
 * supplies the worker thread's body in run.
 */
public class TransferManager implements Observer, Closeable, Runnable {

	private static final String logTag = "RP-Transfer";

	/**
	 * Monitor guarding queue, activeTransfers, thread and started; the worker waits on it, and
	 * enqueue, removeTransfer, pauseAll and close call notifyAll on it so the worker rechecks at
	 * once instead of after its timeout.
	 */
	private Object lock = new Object();
	private Thread thread;
	private Timer shutdownTimer;
	/**
	 * started is true while a worker thread has been launched, paused is set by pauseAll and
	 * cleared by resumeAll, and suspended is set while the app is in the background with queued
	 * work; together they form the run condition in nextTransferToStart and run.
	 */
	private boolean started = false;
	private boolean paused = false;
	private boolean suspended = false;
	/**
	 * Holds every task, including running ones: activeTransfers is the subset the worker has
	 * started, and tasks stay in queue while active, so lookups that split active and waiting
	 * tasks test isActive rather than list membership.
	 */
	private ArrayList<TransferTask> queue;
	private ArrayList<TransferTask> activeTransfers;
	/**
	 * Key-to-task index filled only by indexTransfer and emptied by unindexTransfer; it is kept
	 * apart from queue, so a task can be queued without being indexed.
	 */
	private HashMap<String, TransferTask> transfersByKey;
	private String userId;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private TransferRestoration listener;
	/**
	 * Zero until initialize sets them to 5, 1 and 1; while maxActiveTransfers is zero
	 * nextTransferToStart never finds a task and the worker only waits.
	 */
	private int maxActiveTransfers;
	private int maxDownloads;
	private int maxUploads;

	private boolean backgroundTransfersEnabled;
	private boolean promptOnCellular;
	private boolean autoUploads;

	private static final String userIdKey = "cloud.user.did.sign.in";
	private static final String signOutKey = "cloud.user.did.sign.out";

	/**
	 * Lazily built singleton; getInstance and peekInstance synchronize on the class, and
	 * releaseInstance clears it under the same lock.
	 */
	private static TransferManager instance = null;

	/**
	 * The observer registrations made here are the ones close removes, so a new event key has to
	 * be added in both places.
	 */
	private TransferManager() {

		AppLog.debug(logTag, "starting TransferManager");

		this.queue = new ArrayList<TransferTask>();
		this.activeTransfers = new ArrayList<TransferTask>();
		this.transfersByKey = new HashMap<>();

		setListener(new TransferStateStore());

		userId = "000000000000000";  // until we are notified otherwise

		NotificationCenter.getInstance().addObserver(this, userIdKey);
		NotificationCenter.getInstance().addObserver(this, signOutKey);
		NotificationCenter.getInstance().addObserver(this, "app.suspending");
		NotificationCenter.getInstance().addObserver(this, "app.resumed");
		NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
		NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");

		// A partial wake lock keeps the CPU running and the Wi-Fi lock keeps the radio in
		// high-performance mode; both are acquired only when the app suspends with queued work.
		wakeLock = ((PowerManager)App.getInstance().getBaseContext()
				.getSystemService(android.content.Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TMWakeLock");
		wifiLock = ((WifiManager) App.getInstance().getApplicationContext()
				.getSystemService(android.content.Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TMWifiLock");

		// Settings default to background transfers on, no cellular prompt, and automatic uploads
		// on.
		backgroundTransfersEnabled = AppUtils.getBooleanPreference("transfer_manager_background_transfers_setting", true);

		promptOnCellular = AppUtils.getBooleanPreference("transfer_manager_prompt_on_cellular_setting", false);

		autoUploads = AppUtils.getBooleanPreference("transfer_manager_auto_uploads_setting", true);

		NetworkMonitor.getInstance();

	}

	/**
	 * A task may start only once elapsedRealtime has reached its creation time, and only while
	 * fewer than maxDownloads active transfers share its target (direction 1 or 3) and fewer than
	 * maxUploads share its source (direction 2 or 3); the task's own canStart has the last word. A
	 * task already in activeTransfers returns true at once, skipping the counts and its own
	 * canStart. Example with limits of 1: an active transfer with the same target id and direction
	 * 3 makes targetCount 1, so 1 < 1 fails and the task waits.
	 */
	private boolean canStart(TransferTask task) {
		if (SystemClock.elapsedRealtime() < task.getCreationTime())
			return false;
		int targetCount = 0;
		int sourceCount = 0;
		String targetId = task.getTargetId();
		String sourceId = task.getSourceId();
		for (TransferTask active : activeTransfers) {
			if (task == active)
				return true;
			if (active.getTargetInfo().getId().equals(targetId)) {
				int direction = active.getTransferDirection();
				if (direction == 1 || direction == 3) {
					++targetCount;
				}
			}
			if (active.getSourceInfo().getId().equals(sourceId)) {
				int direction = active.getTransferDirection();
				if (direction == 2 || direction == 3) {
					++sourceCount;
				}
			}
		}
		boolean status = ((targetCount < maxDownloads
				&& sourceCount < maxUploads));
		return ((status ? task.canStart() : false));
	}

	/**
	 * Two items match when they are the same object, when both numeric ids are non-zero and equal,
	 * or when their global persistent ids are equal. Differing numeric ids do not end the test:
	 * ids 5 and 7 leave match false, and then the persistent ids decide. Two nulls match through
	 * the identity test; one null never matches.
	 */
	private boolean itemsMatch(MediaLibraryItem lhs, MediaLibraryItem rhs)
	{
		boolean match = (lhs == rhs);
		if (!match && (lhs != null) && (rhs != null)) {
			long lhsNumeric = lhs.getNumericId();
			long rhsNumeric = rhs.getNumericId();
			if ((lhsNumeric != 0L) && (rhsNumeric != 0L)) {
				match = (lhsNumeric == rhsNumeric);
			}
			if (!match) {
				String lhsPersistent = lhs.getGlobalPersistentId();
				String rhsPersistent = rhs.getGlobalPersistentId();
				match = (lhsPersistent != null) && lhsPersistent.equals(rhsPersistent);
			}
		}
		return match;
	}

	/**
	 * Builds the manager on first call; initialize is still needed before tasks can start.
	 */
	public static synchronized TransferManager getInstance() {

		if (instance == null) {
			instance = new TransferManager();
		}

		return instance;
	}

	/**
	 * Returns the first queued task whose source id equals the device id and whose media item
	 * matches by itemsMatch, or null; active tasks count too, since they remain in queue.
	 */
	private TransferTask findQueuedTransfer(MediaDevice device, MediaItem item)
	{
		synchronized(lock)
		{
			for (Iterator<TransferTask> iterator = queue.iterator(); iterator.hasNext(); )
			{
				TransferTask transfer = iterator.next();

				if (transfer.getSourceId().equals(device.getDeviceId()) && itemsMatch(transfer.getMediaItem(), item))
				{
					AppLog.debug(logTag, "transfer is already queued");
					return transfer;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the current manager without building one, so the result may be null.
	 */
	public static synchronized TransferManager peekInstance() {
		return instance;
	}

	/**
	 * Closes the manager, ignoring any exception from close, then clears the singleton so the next
	 * getInstance builds a fresh one. If none exists, getInstance builds one first and it is
	 * closed at once.
	 */
	public static void releaseInstance() {

		try {
			getInstance().close();
		} catch (Exception ex) { /** ignore **/ }

		synchronized (TransferManager.class) {
			instance = null;
		}
	}

	/**
	 * Called when the app suspends with queued work; after close sets both locks to null these
	 * calls do nothing.
	 */
	private void acquireLocks() {
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		if (wifiLock != null) {
			wifiLock.acquire();		}
	}

	/**
	 * isHeld is checked first so that resuming or finishing without a prior acquire skips the
	 * release.
	 */
	private void releaseLocks() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/**
	 * Launches a worker only when none exists, so repeated calls from enqueue, resumeAll and
	 * network reconnect share one thread; run clears thread when it ends so a later call can
	 * launch again.
	 */
	private void startThread() {
		synchronized (lock) {
			if (thread == null) {
				thread = new Thread(this, "TransferManager");
				thread.start();
				started = true;
			}
		}
	}

	/**
	 * Builds the list saved for restoration: active tasks first, then waiting ones, each group in
	 * queue order. For queue [A waiting, B active, C waiting] it returns [B, A, C].
	 */
	private List<TransferTask> sortedTransfers() {

		int i;
		ArrayList<TransferTask> transfers = new ArrayList<>();

		synchronized (lock) {

			for (i = 0 ; i < queue.size() ; i++) {
				TransferTask transfer = queue.get(i);
				if (transfer.isActive()) {
					transfers.add(transfer);
				}
			}

			for (i = 0 ; i < queue.size() ; i++) {
				TransferTask transfer = queue.get(i);
				if (!transfer.isActive()) {
					transfers.add(transfer);
				}
			}
		}

		return transfers;
	}

	/**
	 * Used by close to keep temporary files while any TranscodingUpload is still queued.
	 */
	private boolean hasSpecialTransfer() {

		synchronized (lock) {

			for (int i = 0 ; i < queue.size() ; i++) {
				TransferTask transfer = queue.get(i);
				if (transfer instanceof TranscodingUpload) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Blocks the worker until a task can start and returns it without removing it from queue;
	 * returns null once the manager is stopped or paused, or suspended with an empty queue, which
	 * ends run. Between checks it waits on lock for 20 s while the queue is empty and 2 s
	 * otherwise, and any notifyAll wakes it early.
	 */
	private TransferTask nextTransferToStart() {
		TransferTask task = null;
		synchronized (lock) {

			// if the transfer manager is not in a running state, do
			// not look for new transfers to start. otherwise, if there
			// are transfers in the queue, look for one to start.

			while (started && !paused && (!queue.isEmpty() || !suspended)) {
				if (activeTransfers.size() < maxActiveTransfers) {
					int index = indexOfStartableTransfer();
					if (index >= 0) {
						task = queue.get(index);
						break;
					}
				}

				// An interrupt only ends this wait; the loop condition is tested again, which is
				// why close clears started before interrupting.
				try {
					// wait longer while the queue is empty
					long timeout = (queue.isEmpty() ? 20000 : 2000);
					lock.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
		}
		return task;
	}

	/**
	 * Returns the index of the transfer to start, or -1 if there is none available
	 */
	private int indexOfStartableTransfer() {
		// Callers hold lock. The first task in queue order that is not active and passes canStart
		// wins, so the priority placement done by enqueue decides which task starts next.
		if (queue.isEmpty() || (activeTransfers.size() >= maxActiveTransfers)) {
			return -1;
		}

		int index = -1;
		for (int i = 0 ; i < queue.size() ; i++) {
			TransferTask transfer = queue.get(i);
			if (transfer != null && !transfer.isActive() && canStart(transfer)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Requeues the active transfers whose priority is 2 or higher.
	 */
	private void demoteRetriedTransfers() {
		if (!activeTransfers.isEmpty()) {
			// Iterates a shallow copy so the loop is not disturbed if requeue changes
			// activeTransfers; it is called from enqueue with lock held.
			ArrayList<TransferTask> copy = (ArrayList<TransferTask>)activeTransfers.clone();
			for (TransferTask task : copy) {
				if (task.getPriority() >= 2) {
					task.requeue(false);
				}
			}
		}
	}

	/**
	 * Arms a single one-shot timer for ten minutes (1000 * 60 * 10 ms); a second call while one is
	 * pending does nothing, and cancelShutdownTimer clears the field so a later suspend can arm a
	 * new one.
	 */
	private void startShutdownTimer() {
		if (shutdownTimer == null) {
			shutdownTimer = new Timer("TMShutdownTimer");
			shutdownTimer.schedule(new ShutdownTimerTask2(this), 1000 * 60 * 10);
		}
	}

	private void cancelShutdownTimer() {
		if (shutdownTimer != null) {
			shutdownTimer.cancel();
			shutdownTimer = null;
		}
	}

	/**
	 * Runs on the timer's thread and acts only if the app is still suspended. When
	 * notify_when_interrupted (default true here) allows it and tasks remain, a notification
	 * describing them is posted, then everything is paused and the run state is cleared.
	 */
	final void onShutdownTimerFired() {
		AppLog.debug(logTag, "shutdown timer fired");
		if (suspended) {
			if (hasTransfers() && AppUtils.getBooleanPreference("notify_when_interrupted", true)) {
				String message = buildSuspendMessage();
				AppLog.debug(logTag, "shutdown message = "  + message);
				InterruptionNotifier.getInstance().postNotification(message);
			}

			// pauseAll sets paused, so the worker's wait loop returns null and run ends; clearing
			// thread and started lets resumeAll launch a new worker later.
			pauseAll();
			shutdownTimer = null;
			suspended = false;
			started = false;
			thread = null;

			releaseLocks();
		}
	}

	/**
	 * Counts queued tasks by flag bits and picks the text for a notification about interrupted
	 * work; returns null for an empty queue.
	 */
	private String buildSuspendMessage() {
		int count = 0;
		int movies = 0;
		int uploads = 0;
		int downloads = 0;
		int gcus = 0;
		int specialGcus = 0;

		synchronized (lock) {
			for (int i = 0 ; i < queue.size() ; i++) {
				int flags = queue.get(i).getFlags();

				// Each task lands in the first bucket whose mask it hits, in this order, so a task
				// with bits from two masks counts once; count also includes tasks that hit none.
				if ((flags & 0x81) != 0) {
					uploads++;
				}
				else if ((flags & 2) != 0) {
					downloads++;
				}
				else if ((flags & 4) != 0) {
					movies++;
				}
				else if ((flags & 0x128) != 0) {
					specialGcus++;
				}
				else if ((flags & 0x10) != 0) {
					gcus++;
				}
				count++;
			}
		}

		if (count == 0) {
			return null;
		}

		String message = null;
		Resources resources  = App.getInstance().getResources();

		// One task picks its bucket's text, falling back to the download text when no bucket was
		// hit. For more tasks a kind-specific text needs that kind to fill count: two queued
		// uploads give the uploads text, while 2 uploads and 1 download (movies 0, 2 != 1, neither
		// 2 nor 1 reaches 3) give the generic transfers text.
		if (count == 1) {
			if (gcus > 0) {
				message = resources.getString(R.string.transfermanager_suspend_collection);
			}
			else if (specialGcus > 0) {
				message = resources.getString(R.string.transfermanager_suspend_sharing);
			}
			else if (movies > 0) {
				message = resources.getString(R.string.transfermanager_suspend_transfer);
			}
			else if (uploads > 0) {
				message = resources.getString(R.string.transfermanager_suspend_upload);
			}
			else {
				message = resources.getString(R.string.transfermanager_suspend_download);
			}
		}
		else if (gcus >= count) {
			message = resources.getString(R.string.transfermanager_suspend_collection);
		}
		else if (specialGcus >= count) {
			message = resources.getString(R.string.transfermanager_suspend_sharing);
		}
		else if (movies > 0 || uploads == downloads) {
			message = resources.getString(R.string.transfermanager_suspend_transfers);
		}
		else if (uploads >= count) {
			message = resources.getString(R.string.transfermanager_suspend_uploads);
		}
		else if (downloads >= count) {
			message = resources.getString(R.string.transfermanager_suspend_downloads);
		}
		else {
			message = resources.getString(R.string.transfermanager_suspend_transfers);
		}

		return message;
	}

	/**
	 * Same bucket counting as buildSuspendMessage, handed to buildResumeMessage.
	 */
	private String buildResumeMessageFromQueue() {
		int count = 0;
		int movies = 0;
		int uploads = 0;
		int downloads = 0;
		int gcus = 0;
		int specialGcus = 0;

		synchronized (lock) {
			for (int i = 0 ; i < queue.size() ; i++) {
				int flags = queue.get(i).getFlags();

				if ((flags & 0x81) != 0) {
					uploads++;
				}
				else if ((flags & 2) != 0) {
					downloads++;
				}
				else if ((flags & 4) != 0) {
					movies++;
				}
				else if ((flags & 0x128) != 0) {
					specialGcus++;
				}
				else if ((flags & 0x10) != 0) {
					gcus++;
				}
				count++;
			}
		}

		return buildResumeMessage(uploads, downloads, movies, specialGcus, gcus, count);
	}

	public TransferTask getOrCreateTransfer(MediaDevice device, MediaItem item)
	{
		return getOrCreateTransfer(device, item, 0, null);
	}

	public TransferTask getOrCreateTransfer(MediaDevice device, MediaItem item, int flags)
	{
		return getOrCreateTransfer(device, item, flags, null);
	}

	/**
	 * Reuses a matching queued task from findQueuedTransfer; otherwise builds one with
	 * TransferTask.create and enqueues it. Returns null, queuing nothing, when create returns
	 * null. Flags of a reused task are left as they are.
	 */
	public TransferTask getOrCreateTransfer(MediaDevice device, MediaItem item, int flags, MuxerFactory muxerFactory)
	{
		TransferTask task = findQueuedTransfer(device, item);

		if (task == null)
		{
			// determine the type of transfer and create it
			task = TransferTask.create(device, item, muxerFactory, flags);

			if (task != null)
			{
				// set the flags if any were given
				if (flags != 0)
				{
					task.setFlags(flags);
				}

				// add it to the queue
				enqueue(task);
			}
		}
		
		return task;
	}
	
	/**
	 * Picks the text shown when the app returns with queued work; null when total is zero or
	 * negative. Unlike buildSuspendMessage, special is tested before gcus, both for a single task
	 * and for the all-same-kind checks.
	 */
	public String buildResumeMessage(int uploads, int downloads, int movies, int special, int gcus, int total) {

		if (total <= 0) {
			return null;
		}

		String message = null;
		Resources resources  = App.getInstance().getResources();

		if (total == 1) {
			if (special > 0) {
				message = resources.getString(R.string.transfermanager_resume_sharing);
			}
			else if (gcus > 0) {
				message = resources.getString(R.string.transfermanager_resume_collection);
			}
			else if (movies > 0) {
				message = resources.getString(R.string.transfermanager_resume_transfer);
			}
			else if (uploads > 0) {
				message = resources.getString(R.string.transfermanager_resume_upload);
			}
			else {
				message = resources.getString(R.string.transfermanager_resume_download);
			}
		}
		else if (special >= total) {
			message = resources.getString(R.string.transfermanager_resume_sharing);
		}
		else if (gcus >= total) {
			message = resources.getString(R.string.transfermanager_resume_collection);
		}
		else if (movies > 0 || uploads == downloads) {
			message = resources.getString(R.string.transfermanager_resume_transfers);
		}
		else if (uploads >= total) {
			message = resources.getString(R.string.transfermanager_resume_uploads);
		}
		else if (downloads >= total) {
			message = resources.getString(R.string.transfermanager_resume_downloads);
		}
		else {
			message = resources.getString(R.string.transfermanager_resume_transfers);
		}

		return message;
	}

	/**
	 * Wraps the device found by id in a one-element list for getTransfersForItems.
	 */
	public List<TransferTask> getTransfersForItemId(String itemId) {
		MediaDevice item = DeviceManager.getInstance().getDeviceById(itemId);
		ArrayList<MediaDevice> list = new ArrayList<>();
		list.add(item);
		return getTransfersForItems(list);
	}

	/**
	 * Returns queued tasks whose source is available and whose source info is one of the given
	 * devices by object identity, active tasks first, then waiting ones, each in queue order.
	 */
	public List<TransferTask> getTransfersForItems(List<MediaDevice> list) {

		ArrayList<TransferTask> selected = new ArrayList<>();

		synchronized (lock) {
			for (int i = 0; i < queue.size(); i++) {
				TransferTask transfer = queue.get(i);
				if (transfer.isSourceAvailable() && transfer.isActive()) {
					// break stops after the first matching device, so a device listed twice does
					// not add a task twice.
					for (MediaDevice item : list) {
						if (transfer.getSourceInfo() == item) {
							selected.add(transfer);
							break;
						}
					}
				}
			}

			for (int i = 0; i < queue.size(); i++) {
				TransferTask transfer = queue.get(i);
				if (transfer.isSourceAvailable() && !transfer.isActive()) {
					for (MediaDevice item : list) {
						if (transfer.getSourceInfo() == item) {
							selected.add(transfer);
							break;
						}
					}
				}
			}
		}

		return selected;
	}

	/**
	 * Same ordering as getTransfersForItems, but tasks are selected by itemsMatch on their media
	 * item.
	 */
	public List<TransferTask> getTransfersForMedia(MediaLibraryItem matchItem) {

		ArrayList<TransferTask> selected = new ArrayList<>();

		synchronized (lock) {
			for (int i = 0 ; i < queue.size() ; i++) {
				TransferTask transfer = queue.get(i);
				if (transfer.isSourceAvailable() && transfer.isActive()) {
					if (itemsMatch(transfer.getMediaItem(), matchItem)) {
						selected.add(transfer);
					}
				}
			}

			for (int i = 0 ; i < queue.size() ; i++) {
				TransferTask transfer = queue.get(i);
				if (transfer.isSourceAvailable() && !transfer.isActive()) {
					if (itemsMatch(transfer.getMediaItem(), matchItem)) {
						selected.add(transfer);
					}
				}
			}
		}

		return selected;
	}

	// ---- the newer transfers (com.altarel.IMP.transfermanager.transfer.Transfer), kept by TransferQueue

	public TransferTask createTransfer(MediaDevice device, MediaItem item)
	{
		return getOrCreateTransfer(device, item);
	}

	public TransferTask createTransferWithOptions(MediaDevice device, MediaItem item, int options)
	{
		return getOrCreateTransfer(device, item, options);
	}

	public TransferTask createTransferWithProfile(MediaDevice device, MediaItem item, int flags, MuxerFactory profile)
	{
		return getOrCreateTransfer(device, item, flags, profile);
	}

	/** The transfers of an item, or of every item of a group. */
	public List<Transfer> getTransfers(MediaEntity entity)
	{
		if (entity instanceof MediaItemGroup)
		{
			return getTransfersForMediaEntity(entity);
		}
		return TransferQueue.getInstance().getTransfers(entity);
	}

	/**
	 * For a group, concatenates the TransferQueue results of each member in the group's item
	 * order; anything else is looked up directly.
	 */
	public List<Transfer> getTransfersForMediaEntity(MediaEntity entity)
	{
		if (entity instanceof MediaItemGroup)
		{
			ArrayList<Transfer> result = new ArrayList<Transfer>();
			for (MediaEntity member : ((MediaItemGroup) entity).getItems())
			{
				result.addAll(TransferQueue.getInstance().getTransfers(member));
			}
			return result;
		}
		return TransferQueue.getInstance().getTransfers(entity);
	}

	/**
	 * The queued transfer of this item to this device, or a new one made by Transfer.create and
	 * queued. Null when Transfer.create makes none.
	 */
	public Transfer queueTransfer(Device device, MediaItem item, int flags, HelixVideoTranscoder.Profile profile)
	{
		for (Transfer existing : TransferQueue.getInstance().getTransfers(item))
		{
			// An existing transfer is reused only when its local device name equals the device id,
			// it has not failed, and its state is not 4; otherwise a new transfer is created and
			// queued beside it.
			if (device.getDeviceId().equals(existing.getLocalDeviceName()) && !existing.isFailed() && existing.getState() != 4)
			{
				return existing;
			}
		}
		Transfer transfer = Transfer.create(device, item, profile, flags);
		if (transfer != null)
		{
			TransferQueue.getInstance().enqueue(transfer);
		}
		return transfer;
	}

	public Transfer queueTransfer(Device device, MediaItem item)
	{
		return queueTransfer(device, item, 0, TranscodingTransfer.getSettingsProfile());
	}

	/**
	 * The group ids are applied to a reused transfer as well as a new one; a null list leaves them
	 * untouched.
	 */
	public Transfer queueTransfer(Device device, MediaItem item, int flags, List<String> collectionIds)
	{
		Transfer transfer = queueTransfer(device, item, flags, TranscodingTransfer.getSettingsProfile());
		if (transfer != null && collectionIds != null)
		{
			transfer.setGroupIds(collectionIds);
		}
		return transfer;
	}

	/** A download onto this device; refused when the app's storage cannot hold the item. */
	public Transfer queueDownload(Device device, MediaItem item) throws NotEnoughStorageException
	{
		// Usable space in the app's files directory is checked first; for a 500-byte item and 200
		// bytes free the exception carries the 300-byte shortfall and nothing is queued.
		long free = App.getInstance().getFilesDir().getUsableSpace();
		if (item.getFileSize() > free)
		{
			throw new NotEnoughStorageException(item.getFileSize() - free);
		}
		// The cast selects the Profile overload; a bare null would match both four-argument
		// queueTransfer overloads and not compile.
		return queueTransfer(device, item, 0, (HelixVideoTranscoder.Profile) null);
	}

	public Transfer queueDownloadWithProfile(Device device, MediaItem item, int flags, HelixVideoTranscoder.Profile profile)
	{
		return queueTransfer(device, item, flags, profile);
	}

	/**
	 * True if either the older queue or TransferQueue reports paused.
	 */
	public boolean isPaused()
	{
		return paused || TransferQueue.getInstance().isPaused();
	}

	/**
	 * Stops the older queue's tasks first, then asks TransferQueue to cancel its own.
	 */
	public void cancelAll()
	{
		cancelAllTransfers();
		TransferQueue.getInstance().cancelAll();
	}

	public void beginBatch()
	{
		TransferQueue.getInstance().beginBatch();
	}

	public void endBatch()
	{
		TransferQueue.getInstance().endBatch();
	}

	public boolean hasPending()
	{
		return hasTransfers() || TransferQueue.getInstance().hasPending();
	}

	/**
	 * Sets the limits used by canStart and nextTransferToStart: five tasks at once, one per target
	 * in the counted download directions and one per source in the counted upload directions; then
	 * launches the worker.
	 */
	public void initialize() {
		AppLog.debug(logTag, "init()");

		maxActiveTransfers = 5;
		maxDownloads = 1;
		maxUploads = 1;

		startThread();
	}

	public void setListener(TransferRestoration listener) {
		this.listener = listener;
	}

	/**
	 * Priority below 2 goes ahead of the others (behind earlier ones below 2), and active tasks of
	 * priority 2 or more are requeued so it can take their slot. Higher values append.
	 */
	public void enqueue(TransferTask task) {
		startThread();
		synchronized (lock) {
			if (task.getPriority() < 2) {
				// Example: queue priorities [0, 1, 3, 2] and a new priority-1 task give index 2
				// and [0, 1, 1, 3, 2].
				int index = 0;
				while (index < queue.size() && queue.get(index).getPriority() < 2) {
					index++;
				}
				queue.add(index, task);
				demoteRetriedTransfers();
			}
			else {
				queue.add(task);
			}
			// The new task is suspended until the worker picks it, and notifyAll wakes a worker
			// waiting for space or work.
			task.suspend();
			lock.notifyAll();
		}
		// Called outside the block; notifyTransfersChanged takes lock again through
		// sortedTransfers.
		notifyTransfersChanged(userId);
	}

	/**
	 * Puts a task back into the waiting state: it leaves activeTransfers, is appended to queue
	 * only if absent (so an existing position is kept), and is reset when the flag is set. Unlike
	 * the one-argument enqueue, priority is ignored and suspend is not called.
	 */
	public void enqueue(TransferTask task, boolean cleanOrFullRestart) {
		startThread();
		synchronized (lock) {
			activeTransfers.remove(task);
			if (!queue.contains(task)) {
				queue.add(task);
			}
			if (cleanOrFullRestart) {
				task.reset();
			}
			lock.notifyAll();
		}
		notifyTransfersChanged(userId);
	}

	/**
	 * Dispatches notification-center events; each key registered in the constructor has its own
	 * branch.
	 */
	@SuppressLint("Wakelock")
	@Override
	public void handleNotification(String eventKey, Object data, Object sender) {

		if (userIdKey.equals(eventKey)) {
			AppLog.debug(logTag, "user signed in");
			MediaDevice cloudItem = DeviceManager.getInstance().getDeviceByType(8);
			// the older cloud device's sign-in (the newer one posts the same name for the same
			// account: a second restoration would queue every saved transfer twice)
			if (cloudItem != null && cloudItem.getManager() != null && sender == cloudItem) {
				// the cloud keeps its user's id as the account's cloud user id (CloudDevice2.getUserId)
				userId = cloudItem.getManager().getCloudUserId();
				notifyUserChanged(userId);
				notifyListenerSignedIn();
			}
		}
		else if (signOutKey.equals(eventKey)) {
			AppLog.debug(logTag, "user signed out");
			// State is saved under the departing user id before the queue is cleared and the id
			// reset; saving afterwards would store an empty list under the default id.
			notifyTransfersChanged(userId);
			cancelAllTransfers();
			userId = "000000000000000";
		}
		else if ("app.suspending".equals(eventKey)) {
			AppLog.debug(logTag, "preparing to suspend");
			// Background mode starts only when tasks are queued: the locks keep the device and
			// Wi-Fi awake, and the shutdown timer is armed only when background transfers are
			// disabled.
			if (!queue.isEmpty()) {
				AppLog.debug(logTag, "TM running in background");
				acquireLocks();
				suspended = true;
				if (!backgroundTransfersEnabled) {
					startShutdownTimer();
				}
			}
		}
		else if ("app.resumed".equals(eventKey)) {
			AppLog.debug(logTag, "resuming");
			// Locks and any pending shutdown timer go first. If suspended is already false,
			// because the shutdown timer fired or the app went to the background with an empty
			// queue, the resume message built from the queue is shown (null when it is empty) and
			// tasks are resumed if any remain; otherwise work simply resumes.
			releaseLocks();
			cancelShutdownTimer();
			if (!suspended) {
				String message = buildResumeMessageFromQueue();
				AppLog.debug(logTag, "message = " + message);
				InterruptionNotifier.getInstance().showMessage(message);
				suspended = false;
				if (hasTransfers()) {
					resumeAll();
				}
			}
			else {
				suspended = false;
				resumeAll();
			}
		}
		else if ("com.altarel.nm.didConnect".equals(eventKey)) {
			AppLog.debug(logTag, "Network connected: " + MediaAnalytics.getActiveNetworkType());
			// Relaunches the worker if it has ended; startThread does nothing while one is
			// running.
			startThread();
		}
		else if ("com.altarel.nm.didDisconnect".equals(eventKey)) {
			AppLog.debug(logTag, "Network disconnected");
		}
	}

	/**
	 * Only stores the new value; a shutdown timer already armed is not cancelled, and the change
	 * is read at the next suspend.
	 */
	public void setBackgroundTransfersEnabled(boolean enabled) {
		if (enabled != backgroundTransfersEnabled) {
			backgroundTransfersEnabled = enabled;
			AppUtils.setBooleanPreference("transfer_manager_background_transfers_setting", enabled);
		}
	}

	/**
	 * Searches the key index, not queue, and returns the first match in HashMap iteration order,
	 * which is unspecified when several tasks match.
	 */
	public TransferTask findTransferForMedia(MediaLibraryItem item) {

		TransferTask match = null;
		for (TransferTask transfer : transfersByKey.values()) {
			if (itemsMatch(transfer.getMediaItem(), item)) {
				match = transfer;
				break;
			}
		}
		return match;
	}

	public TransferTask findTransfer(String key) {
		return transfersByKey.get(key);
	}

	/**
	 * The task is resumed before it leaves both lists, then the saved state is rewritten without
	 * it.
	 */
	public void removeTransfer(TransferTask task) {
		synchronized (lock) {
			task.resume();
			queue.remove(task);
			activeTransfers.remove(task);
			lock.notifyAll();
		}
		notifyTransfersChanged(userId);
	}

	/**
	 * Replaces the saved state: clearState, then saveState with the active-first list from
	 * sortedTransfers.
	 */
	public void notifyTransfersChanged(String userId) {
		if (listener != null) {
			listener.clearState();
			List<TransferTask> transfers = sortedTransfers();
			listener.saveState(transfers, userId);
		}
	}

	/**
	 * A second task with the same key replaces the first in the index.
	 */
	public void indexTransfer(TransferTask task) {
		String key = TransferNotifier.getTransferKey(task);
		transfersByKey.put(key, task);
	}

	public void notifyUserChanged(String toUserId) {
		if (listener != null) {
			listener.loadState(toUserId);
		}
	}

	public void unindexTransfer(TransferTask task) {
		String key = TransferNotifier.getTransferKey(task);
		transfersByKey.remove(key);
	}

	public boolean isBackgroundTransfersEnabled() {
		return backgroundTransfersEnabled;
	}

	/**
	 * Synchronized on the manager as well as lock. Setting paused makes nextTransferToStart return
	 * null, so the worker ends after notifyAll wakes it; a call while already paused does nothing.
	 */
	public synchronized void pauseAll() {

		if (!paused) {
			paused = true;
			synchronized (lock) {
				for (TransferTask task : queue) {
					AppLog.debug(logTag, "pausing transfer: " + task);
					task.pause();
				}
				lock.notifyAll();
			}
		}
	}

	/**
	 * If paused, marks every queued task waiting; in either case a worker is launched when none
	 * has started.
	 */
	public synchronized void resumeAll() {

		if (paused) {
			paused = false;
			synchronized (lock) {
				for (TransferTask task : queue) {
					task.markWaiting();
				}
			}
		}

		if (!started) {
			startThread();
		}
	}

	public synchronized boolean isSuspended()  {
		return suspended;
	}

	/**
	 * Stops every queued task and empties both lists without saving state or waking the worker;
	 * callers that need the saved list rewritten do it themselves, as sign-out does beforehand.
	 */
	public void cancelAllTransfers() {
		synchronized (lock) {

			AppLog.debug(logTag, "stopping transfers for shutdown");

			for (TransferTask task : queue) {
				task.stop();
			}

			queue.clear();
			activeTransfers.clear();
		}
	}

	/**
	 * True only while some queued, source-available, active TranscodingUpload reports its
	 * transcoding as active.
	 */
	public boolean hasFlaggedSpecialTransfer() {

		synchronized (lock) {

			for (int i = 0 ; i < queue.size() ; i++) {
				TransferTask task = queue.get(i);
				if (task.isSourceAvailable()) {
					if (task.isActive() && (task instanceof TranscodingUpload)) {
						if (((TranscodingUpload)task).isTranscodingActive()) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Switches the first source-available, active TranscodingUpload to a normal upload and stops
	 * there.
	 */
	public void resumeSpecialTransfer() {

		synchronized (lock) {

			for (int i = 0 ; i < queue.size() ; i++) {
				TransferTask task = queue.get(i);
				if (task.isSourceAvailable()) {
					if (task.isActive() && (task instanceof TranscodingUpload)) {
						((TranscodingUpload)task).fallBackToNormalUpload();
						break;
					}
				}
			}
		}
	}

	public void notifyListenerSignedIn() {
		if (listener != null) {
			listener.startRestoration();
		}
	}

	/**
	 * Synchronized on the manager, not lock, and counts active and waiting tasks alike.
	 */
	public synchronized boolean hasTransfers() {
		return queue.size() > 0;
	}

	/**
	 * Body of the worker thread; loops while nextTransferToStart hands out tasks.
	 */
	@Override
	public void run() {
		TransferTask transfer;

		while ((transfer = nextTransferToStart()) != null) {

			try {
				synchronized (lock) {
					// The contains check keeps a task from being listed twice when it is picked
					// again.
					if (!activeTransfers.contains(transfer)) {
						activeTransfers.add(transfer);
					}
				}

				AppLog.verbose(logTag, "Bearer: " + MediaAnalytics.getActiveNetworkType());

				// Restored tasks are continued, already-started ones continue or wait, and new
				// ones start; an exception while starting is logged, the task is failed with
				// reason 5, and the loop goes on.
				if (transfer.isRestored()) {
					AppLog.debug(logTag, "restarting transfer: " + transfer);
					transfer.continueTransfer();
				}
				else if (transfer.isStarted()) {
					AppLog.debug(logTag, "resuming transfer: " + transfer);
					transfer.continueOrWait();
				}
				else {
					AppLog.debug(logTag, "starting new transfer: " + transfer);
					transfer.startTransfer();
				}
			}
			catch (Exception e) {
				AppLog.warning(logTag,"Error starting transfer: ", e);
				transfer.failWithReason(5);
			}

		}

		// The worker ended while the app was in the background, so the timer and locks are no
		// longer needed.
		if (suspended) {
			AppLog.debug(logTag, "TM finished in background");
			cancelShutdownTimer();
			releaseLocks();
		}

		synchronized (lock) {
			// Only the thread still recorded as the worker clears the run state; a worker replaced
			// after the shutdown timer fired leaves the newer state alone. If the run condition
			// became true again after nextTransferToStart gave up, for example through an enqueue
			// in between, a new worker is launched.
			if (thread == Thread.currentThread()) {
				boolean restart = started && !paused && (!queue.isEmpty() || !suspended);
				started = false;
				thread = null;
				if (restart) {
					startThread();
				}
			}
		}
	}

	/**
	 * Tears the manager down: stops listening for events, drops the locks, posts an interruption
	 * notice if suspended with tasks and notify_when_interrupted (default false here) allows it,
	 * saves state, cancels tasks, shuts down helper services, then waits for the worker to end.
	 */
	@Override
	public void close() {

		AppLog.debug(logTag, "closing TransferManager");

		NotificationCenter.getInstance().removeObserver(this, userIdKey);
		NotificationCenter.getInstance().removeObserver(this, signOutKey);
		NotificationCenter.getInstance().removeObserver(this, "app.resumed");
		NotificationCenter.getInstance().removeObserver(this, "app.suspending");
		NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didConnect");
		NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");

		releaseLocks();
		wakeLock = null;
		wifiLock = null;

		if (suspended && hasTransfers()) {
			if (AppUtils.getBooleanPreference("notify_when_interrupted", false)) {
				String message = buildSuspendMessage();
				InterruptionNotifier.getInstance().postNotification(message);
			}
		}

		// Clearing started makes the worker's loop condition false, so the wake further down ends
		// it.
		started = false;
		paused = false;
		suspended = false;
		// Saved before cancelAllTransfers empties the queue, so the restoration listener still
		// holds the tasks.
		notifyTransfersChanged(userId);

		// Temporary files are kept while a TranscodingUpload is queued.
		if (!hasSpecialTransfer()) {
			TranscodingUpload.deleteTemporaryFiles();
		}

		cancelAllTransfers();

		DnsResolver.shutdownResolver();
		Watchdog.shutdownPool();
		SpeedMonitor.shutdownExecutor();

		NetworkMonitor.getInstance().close();

		synchronized (lock) {
			queue.clear();
			activeTransfers.clear();
			lock.notifyAll();
		}

		// interrupt ends a timed wait and join blocks until run returns; run still finds thread
		// set to itself and clears the run state.
		try {
			if (thread != null) {
				thread.interrupt();
				thread.join();
			}
		} catch (InterruptedException e) {}

		thread = null;

		UploadManager.getInstance().close();

		DownloadManager.getInstance().close();
	}

}
