/*
 * Base class for one media transfer between two devices, with static factories that pick a
 * download, upload or copy subclass from device-type bits, either for a new request (create) or
 * from a saved record (fromRecord). A task moves through integer states via setState:
 * startTransfer gives 2, pause 3, addToLibrary 4, cancelWithReason 5, failWithReason 6 and waiting
 * 7. Its ProgressThread and SpeedMonitor run on their own threads, read progressFraction and
 * bytesTransferred, and call notifyProgress back.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.NotificationCenter;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.content.Context;
import android.os.SystemClock;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class TransferTask implements TransferListener2, CompletionCallback2
{
	private static final String TAG = "RP-Transfer";

	/**
	 * Maps state names to the codes stored in state; the rest of the class compares against the
	 * raw numbers, so isFinished, for example, tests 5 and 6.
	 */
	public static HashMap<String, Integer> stateCodes = new HashMap<String, Integer>();

	protected static long nextInstanceId = 0;
	
	protected TransferTask parent;
	protected String itemId;
	protected String sourceId;
	protected int targetFlags;
	protected int sourceFlags;
	protected String sourceName;
	protected String targetName;
	protected int state = 0;
	/**
	 * Substate values read here: 1 means not yet begun (isStarted needs more than 1, and
	 * continueOrWait waits on 1), 9 is set by enterWaiting, and 10 silences progress
	 * notifications.
	 */
	protected int substate;
	protected int lastStatusCode;
	protected MediaDevice sourceInfo;
	protected MediaDevice targetInfo;
	protected URL title;
	protected URL artist;
	protected URL album;
	protected URL genre;
	protected String label;
	protected MemoryBuffer session;
	protected int flags;
	protected int transferMode = TranscodingUpload.UNKNOWN_STATE;
	protected long sizeBytes;
	protected MediaItem mediaItem;
	protected MediaItem savedItem;
	protected boolean restored;
	protected HttpClientBase.RequestType downloadMode;
	
	protected JSONObject extras;
	
	static
	{
		stateCodes.put("NotStarted", 0);
		stateCodes.put("Started", 2);
		stateCodes.put("Paused", 3);
		stateCodes.put("Completed", 4);
		stateCodes.put("Cancelled", 5);
		stateCodes.put("Error", 6);
		stateCodes.put("Waiting", 7);
		stateCodes.put("Restarting", 8);
	}
	
	protected long totalBytes;
	protected long bytesTransferred;
	/**
	 * Fraction of the work done, from 0 to 1; the ProgressThread loop reads it on its own thread.
	 */
	protected float progressFraction = 0f;
	protected float pendingFraction = -1f;
	protected long pendingBytes = 0;
	/**
	 * waiting, savedSubstate and waitReason belong to enterWaiting and leaveWaiting, which swap
	 * substate to 9 and back.
	 */
	private boolean waiting = false;
	private int savedSubstate;
	private int waitReason;
	protected TransferListener callback = null;
	protected final long instanceId = nextInstanceId++;
	protected int chunkSize;
	protected int reportInterval;
	
	protected Context context;
	protected ProgressThread progressThread;
	protected long lastProgressTime;
	protected long creationTime;
	
	protected SpeedMonitor speedMonitor;
	
	protected int savedFlags;
	
	protected int sourceKind;
	
	/**
	 * Defaults to 2; setFlags can lower it to 1, and fromRecord overwrites it with the saved
	 * value.
	 */
	private int priority = 2;
	protected int primaryFlags;
	protected int secondaryFlags;
	
	/**
	 * Creates the progress thread and speed monitor without starting them; building the
	 * SpeedMonitor also creates its shared executor when none exists.
	 */
	protected TransferTask()
	{
		super();
		
		this.context = App.getInstance();
		progressThread = new ProgressThread(this);
		creationTime = SystemClock.elapsedRealtime();
		speedMonitor = new SpeedMonitor(this);
	}
	
	protected TransferTask(MediaDevice device, MediaItem mediaItem)
	{
		this();
		
		sourceInfo = device;
		this.mediaItem = mediaItem;
		// The passed device becomes the source, while the target is the device that holds the
		// item, found by the item's device id, which itemId then stores. Missing devices give
		// flags of -1 and empty names.
		targetInfo = DeviceManager.getInstance().getDeviceById(mediaItem.getDeviceId());
		
		itemId = mediaItem.getDeviceId();
		sourceId = device != null ? device.getId() : null;
		targetFlags = targetInfo != null ? targetInfo.getType() : -1;
		sourceFlags = device != null ? device.getType() : -1;
		targetName = targetInfo != null ? targetInfo.getName() : "";
		sourceName = sourceInfo != null ? sourceInfo.getName() : ""; 
	}

	/**
	 * Rebuilds a transfer from its saved record
	 */
	public static TransferTask fromRecord(TransferState record, MediaItem item)
	{
		TransferTask task = null;
		// The record's source type is read as targetType and its target type as sourceType,
		// matching how the fields are copied back below. Example: sourceType 1 with targetType
		// 0x10 gives FileDownloadTransfer; sourceType 0x10 with targetType 2 gives
		// MobileUploadTransfer; sourceType 8 with targetType 1 and an unknown transcode state
		// gives CloudUploadTransfer.
		int targetType = record.getSourceDeviceType();
		int sourceType = record.getTargetDeviceType();
		if (item.isVirtual())
		{
			// A virtual item is replaced by its copy on the record's source device before it is
			// attached to the task.
			item = ((VirtualMediaItem) item).getItemForDevice(record.getSourceDevice());
		}
		
		if ((sourceType & 3) != 0)
		{
			if ((targetType & 3) == 0)
			{
				if ((targetType & 4) != 0)
				{
					task = new PCDownloadTransfer();
				}
				else if ((targetType & 0x10) != 0)
				{
					task = new FileDownloadTransfer();
				}
				else if ((targetType & 0x20) != 0)
				{
					task = new LibrarySaveTransfer();
				}
				else
				{
					task = new CloudDownloadTask();
				}
			}
			((AbstractDownloadTask) task).tempFile = record.getDownloadFile();
			((AbstractDownloadTask) task).finalFile = record.getBaseDownloadFile();
		}
		else if ((sourceType & 0x3c) != 0 && (targetType & 3) != 0)
		{
			if ((sourceType & 4) != 0)
			{
				task = new PCUploadTransfer();
			}
			else if ((sourceType & 0x10) != 0)
			{
				task = new MobileUploadTransfer();
			}
			else if ((sourceType & 0x20) != 0)
			{
				task = new NimbusUploadTransfer();
			}
			else if (record.getTranscodeState() == TranscodingUpload.UNKNOWN_STATE)
			{
				task = new CloudUploadTransfer(item);
			}
			else
			{
				task = new TranscodingUpload(item);
				((TranscodingUpload) task).setProfile(MuxerFactory.values()[record.getTranscodeProfile()]);
			}
			BaseUploadTransfer upload = (BaseUploadTransfer) task;
			// Restores the upload id, byte offset and checksum range saved with the record.
			upload.uploadId = record.getUploadId();
			upload.uploadOffset = record.getBytecount();
			upload.getOptions().setRange(record.getChecksumOffset(), record.getChecksumValue());
		}
		else if (sourceType != 0 && targetType != 0)
		{
			task = new CopyTransfer();
		}
		
		if (task != null)
		{
			task.mediaItem = item;
			task.itemId = record.getSourceDevice();
			task.sourceId = record.getTargetDevice();
			task.targetFlags = record.getSourceDeviceType();
			task.sourceFlags = record.getTargetDeviceType();
			task.targetName = record.getSourceDeviceName();
			task.sourceName = record.getTargetDeviceName();
			task.state = record.getState();
			task.substate = record.getSubstate();
			task.flags = record.getPurpose();
			task.totalBytes = record.getFilesize();
			task.restored = true;
			task.priority = record.getPriority();
			task.artist = record.getTargetContentFile();
			task.title = record.getSourceContentFile();
			task.genre = record.getTargetImageFile();
			task.album = record.getSourceImageFile();
			task.label = record.getTranscodedFilePath();
			task.transferMode = record.getTranscodeState();
		}
		return task;
	}

	/**
	 * Creates the transfer that fits the source device and the device holding the item
	 */
	public static TransferTask create(MediaDevice source, MediaItem item, MuxerFactory compression, int requestFlags)
	{
		MediaItem originalItem = null;
		int sourceType = source.getType();
		// The target is the device holding the item; if no such device is registered, null is
		// returned and no analytics mark is made.
		String deviceId = item.getDeviceId();
		MediaDevice target = DeviceManager.getInstance().getDeviceById(deviceId);
		TransferTask task;
		if (target != null)
		{
			int targetType = target.getType();
			MediaItem deviceItem;
			if (item.isVirtual())
			{
				deviceItem = ((VirtualMediaItem) item).getItemForDevice(deviceId);
			}
			else
			{
				deviceItem = item;
			}
			
			if ((sourceType & 3) != 0)
			{
				// When the item's device also has a bit in mask 3, no download subclass applies
				// and task is null. Example: source type 2 with target type 0x20 gives
				// LibrarySaveTransfer.
				task = (targetType & 3) == 0
						? (targetType & 4) != 0 ? new PCDownloadTransfer(source, deviceItem)
						: (targetType & 0x10) != 0 ? new FileDownloadTransfer(source, deviceItem)
						: (targetType & 0x20) != 0 ? new LibrarySaveTransfer(source, deviceItem) : new CloudDownloadTask(source, deviceItem) : null;
			}
			else if ((sourceType & 0x3c) != 0 && (targetType & 3) != 0)
			{
				if ((sourceType & 4) != 0)
				{
					task = new PCUploadTransfer(source, deviceItem);
				}
				else if ((sourceType & 0x10) != 0)
				{
					task = new MobileUploadTransfer(source, deviceItem);
				}
				else if ((sourceType & 0x20) != 0)
				{
					task = new NimbusUploadTransfer(source, deviceItem);
				}
				else
				{
					// When item flag 8 is set, the item is cast to VirtualMediaItem to fetch the
					// original item that is handed to the upload.
					if ((item.getItemFlags() & 8) != 0)
					{
						originalItem = ((VirtualMediaItem) item).getOriginalItem();
					}
					// Request flag 0x20 forces a TranscodingUpload with the STANDARD profile, and
					// 0x100 forces a plain CloudUploadTransfer. Otherwise transcoding is used only
					// when it is supported and shouldTranscode accepts the requested compression.
					task = (requestFlags & 0x20) != 0 ? new TranscodingUpload(source, deviceItem, MuxerFactory.STANDARD)
							: (requestFlags & 0x100) != 0 ? new CloudUploadTransfer(source, deviceItem, originalItem)
							: TranscodingUpload.isTranscodeSupported() && TranscodingUpload.shouldTranscode(deviceItem, compression)
									? new TranscodingUpload(source, deviceItem, compression, originalItem)
							: new CloudUploadTransfer(source, deviceItem, originalItem);
				}
			}
			else
			{
				task = new CopyTransfer(source, deviceItem);
			}
			
			// Analytics keys join the global persistent id with a suffix for each direction; the
			// last condition always holds when it is reached, so it acts as an else.
			if ((sourceType & 8) != 0)
			{
				MediaAnalytics.getInstance().markTransferStart(item.getGlobalPersistentId() + "Cloud_Upload");
			}
			else if ((sourceType & 3) != 0)
			{
				MediaAnalytics.getInstance().markTransferStart(item.getGlobalPersistentId() + "DOWNLOAD" + deviceItem.getDeviceId());
			}
			else if ((sourceType & 8) == 0 && (sourceType & 3) == 0)
			{
				MediaAnalytics.getInstance().markTransferStart(item.getGlobalPersistentId() + "Send_To" + source.getId());
			}
		}
		else
		{
			task = null;
		}
		return task;
	}

	/**
	 * Estimates how many bytes a transfer of the item will move
	 */
	public static long estimateTransferSize(MediaItem item, MuxerFactory compression)
	{
		// Returns 0 when the item's device is not registered. Otherwise it returns the file size,
		// or the transcoder's estimate for the given compression when the device type has a bit in
		// mask 3 and transcoding applies.
		long size = 0;
		String deviceId = item.getDeviceId();
		MediaDevice device = DeviceManager.getInstance().getDeviceById(deviceId);
		if (device != null)
		{
			int type = device.getType();
			if (item.isVirtual())
			{
				item = ((VirtualMediaItem) item).getItemForDevice(deviceId);
			}
			size = item.getFileSize();
			if ((type & 3) != 0 && TranscodingUpload.isTranscodeSupported()
					&& TranscodingUpload.shouldTranscode(item, (MuxerFactory) null))
			{
				size = TranscodingUpload.estimateFileSize(item, compression);
			}
		}
		return size;
	}

	public void suspend()
	{
		// Saves the item's current local file location and sets bit 0x10 on it; resume writes the
		// saved value back, so a resume without an earlier suspend writes 0.
		savedFlags = mediaItem.getLocalFileLocation();
		mediaItem.setLocalFileLocation(savedFlags | 0x10);
		setState(7);
	}

	public void resume()
	{
		mediaItem.setLocalFileLocation(savedFlags);
		if (speedMonitor != null)
		{
			speedMonitor.stopSampling();
		}
	}

	public void markWaiting()
	{
		setState(7);
	}

	public MediaDevice getTargetInfo()
	{
		return targetInfo;
	}
	
	/** The id of the device holding the item (the manager allows one transfer per device and direction). */
	public String getTargetId()
	{
		return targetInfo != null ? targetInfo.getId() : null;
	}

	/** 1 a download to this phone, 2 an upload from it, 3 a copy between two other devices. */
	public int getTransferDirection()
	{
		return this instanceof AbstractDownloadTask ? 1 : this instanceof BaseUploadTransfer ? 2 : 3;
	}

	public int getTargetFlags()
	{
		return targetFlags;
	}
	
	public String getItemId()
	{
		return itemId;
	}
	
	public String getTargetName()
	{
		return targetName;
	}
	
	public MediaDevice getSourceInfo()
	{
		return sourceInfo;
	}
	
	public int getSourceFlags()
	{
		return sourceFlags;
	}

	public String getSourceId()
	{
		return sourceId;
	}
	
	public String getSourceName()
	{
		return sourceName;
	}
	
	public MediaItem getMediaItem()
	{
		return mediaItem;
	}
	
	public int getSourceKind()
	{
		return sourceKind;
	}
	
	public abstract int getKind();
	
	public void cancel()
	{
		cancelWithReason(0);
	}
	
	public void fail()
	{
		failWithReason(1);
	}
	
	public boolean isFinished()
	{
		// Only cancelled (5) and error (6) count as finished; completed (4) does not.
		return state == 5 || state == 6;
	}

	public boolean supportsResume()
	{
		return false;
	}
	
	public String getHint()
	{
		return "";
	}
	
	public String getSummary()
	{
		return "";
	}
	
	public int getPrimaryFlags()
	{
		return primaryFlags;
	}
	
	public int getSecondaryFlags()
	{
		return secondaryFlags;
	}
		
	protected MediaItem createLibraryItem(String persistentId)
	{
		logItem("Source", mediaItem);
		// Copies the source item's properties into a new item owned by the source device, stamped
		// with the current time, the artist field as its asset URL and the given persistent id.
		MediaItem item = new MediaItem(mediaItem.getProperties(), true);
		item.setDeviceId(sourceInfo.getId());
		Date now = new Date();
		item.setLibraryInsertionDate(now);
		item.setAssetUrl(artist);
		item.setPersistentId(persistentId);
		item.setGlobalPersistentId(mediaItem.getGlobalPersistentId());
		// Non-zero primary and secondary flags override the video width and height; 0 keeps the
		// original item's dimensions.
		int width = getPrimaryFlags();
		item.setVideoWidth(width == 0 ? mediaItem.getVideoWidth() : width);
		int height = getSecondaryFlags();
		item.setVideoHeight(height == 0 ? mediaItem.getVideoHeight() : height);
		return item;
	}

	protected String buildFileName(HttpClientBase.RequestType requestType)
	{
		// build the target file name
		String finalName = sanitizeFileName(mediaItem.getFileName());
		String ext = PathUtils.getExtension(finalName);
		if (ext.isEmpty())
		{
			ext = requestType == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4 ? "m4v" : MediaFormats.getContainerExtension(mediaItem.getContainerFileType());
			finalName += "." + ext;
		}
		else
		{
			int kind = MediaFormats.getMediaKindForExtension(finalName);
			if (kind == -1)
			{
				int type = mediaItem.getContainerFileType();
				if (type != -1 && type != 0)
				{
					ext = MediaFormats.getContainerExtension(type);
					finalName += "." + ext;
				}
			}
			
			if (requestType == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4)
			{
				finalName = PathUtils.withExtension(finalName, "m4v");
			}
		}
		return finalName;
	}
	
	public String getTitle()
	{
        return title != null ? title.toString() : "";
	}
	
	public String getArtist()
	{
        return artist != null ? artist.toString() : "";
	}

	public String getAlbum()
	{
        return album != null ? album.toString() : "";
	}

	public String getGenre()
	{
        return genre != null ? genre.toString() : "";
	}

	protected void setSession(MemoryBuffer session)
	{
		this.session = session;
	}
	
    protected boolean hasSession()
    {
    	return session != null;
    }
	
	protected MemoryBuffer getSession()
	{
		return session;
	}
	
	public void setCallback(TransferListener callback)
	{
		this.callback = callback;
	}
	
	protected void addToLibrary(MediaItem item, MediaItemGroup group)
	{
		// Removes the task from the manager before touching the library; a reconcile failure is
		// only logged, and the task still reaches state 4.
		TransferManager.getInstance().removeTransfer(this);
		
		if (item != null || group != null)
		{
			List<MediaItem> items = new ArrayList<MediaItem>();
			items.add(item);

			List<MediaItemGroup> groups = null;
			if (group != null)
			{
				groups = new ArrayList<MediaItemGroup>();
				groups.add(group);
			}
			
			try
			{
				logItem("Transfer New", item);
				MediaLibrary.getInstance().reconcileItemsAndGroupsChecked(sourceInfo.getId(), null, items, null, groups,
						false);
			}
			catch (Exception e)
			{
				Logger2.error(TAG, "error updating library: " + e.getMessage());
			}
		}
		savedItem = item;
		
		setState(4);
		
		// setState announces changes only when no callback is set, so when one is set this
		// notifyProgress call is the only notice given here.
		if (callback != null)
		{
			callback.notifyProgress(this, substate);
		}
	}
	
	public void onExtraData(String command, URL url, HashMap<String, String> user)
	{
	}

	/**
	 * Stops a transfer in order to requeue it with a new priority
	 * 
	 * @param jumptothetop
	 *            if true, place the transfer at the top of the new queue
	 */
	public void requeue(boolean jumptothetop)
	{
		// pause sets state 3; state 7 is then written directly, bypassing setState, so no
		// notification is posted for the waiting state before the manager enqueues the task.
		pause();
		
		// do not start it until the new queue has space available
		state = 7;
		
		TransferManager.getInstance().enqueue(this, jumptothetop);
	}

	public boolean canStart()
	{
		// see if the devices are available
		targetInfo = DeviceManager.getInstance().getDeviceById(itemId);
		sourceInfo = DeviceManager.getInstance().getDeviceById(sourceId);
		
		boolean canstart = (targetInfo != null && targetInfo.getState2() == 3) 
			&& (sourceInfo != null && sourceInfo.getState2() == 3);

		// for a remote device, check that its address can be reached
		if (canstart)
		{
			String ipaddr = null;
			// At most one DNS check runs: for the target when its type has a bit in mask 0x3c,
			// otherwise for the source when its type has one. If neither does, canstart stays
			// true.
			if ((targetInfo.getType() & 0x3c) != 0)
			{
				ipaddr = targetInfo.getShortIdentifier();
				canstart = DnsResolver.resolve(ipaddr, 4000);
			}
			else if ((sourceInfo.getType() & 0x3c) != 0)
			{
				ipaddr = sourceInfo.getShortIdentifier();
				canstart = DnsResolver.resolve(ipaddr, 4000);
			}
		}
		
		return canstart;
	}
	
	public long getTotalBytes()
	{
		return totalBytes;
	}
	
	public long getBytesTransferred()
	{
		return bytesTransferred;
	}

	public int getState() 
	{
		return state;
	}

	protected void notifyStateChange()
	{
		NotificationCenter.getInstance().postNotification("transfer.state.change", null, this);
		
		// Analytics branch on the source flags: flag 8 reports a cloud upload and tracks the first
		// completion (state 4) once, mask 3 reports a download, and anything else a send-to.
		if ((getSourceFlags() & 8) != 0)
		{
			MediaAnalytics.getInstance().reportCloudUpload(getMediaItem(), getState(), bytesTransferred, reportInterval);
			if (getState() == 4)
			{
				TrackingManager.getInstance().trackOnce("first_upload", true);
			}
		}
		else if ((getSourceFlags() & 3) != 0)
		{
			MediaAnalytics.getInstance().reportDownload(getMediaItem(), getState());
		}
		else if ((getSourceFlags() & 8) == 0
				&& (getSourceFlags() & 3) == 0)
		{
			MediaAnalytics.getInstance().reportSendTo(getMediaItem(), getState(), getSourceId(), getSourceFlags());
		}
		
		Logger2.debug(TAG, "posting state change notification: " + state);
	} 

	public void notifyProgress()
	{
		// Also called from the ProgressThread and SpeedMonitor threads; substate 10 suppresses the
		// notification, but lastProgressTime is still updated.
		if (substate != 10)
		{
			NotificationCenter.getInstance().postNotification("transfer.progress", null, this);
		}
		lastProgressTime = SystemClock.elapsedRealtime();
	}
	
	public boolean isSourceAvailable()
	{
		MediaDevice dev = DeviceManager.getInstance().getDeviceById(itemId);
		return dev != null && dev.getState2() == 3;
	}
	
    protected synchronized void updateChunkSize()
    {
    	// 0x20000 is 128 KiB on a mobile connection and 0x100000 is 1 MiB otherwise; the log line
    	// appears only when the size changes.
    	int size = NetworkUtils.isMobileConnected(App.getInstance()) ? 0x20000 : 0x100000;
    	if (size != chunkSize)
    	{
    		chunkSize = size;
    		Logger2.debug(TAG, "setting chunk size to " + chunkSize);
    	}
    }
    
    protected void showUnsupportedError()
    {
        AlertDialogFragment.show(R.string.transfermanager_errortitle_upload,
                R.string.media_file_type_not_supported, R.string.dialog_button_ok, new RestartAction(this));
    }

    public long getSizeBytes()
    {
    	return sizeBytes;
    }
    
	/**
	 * Undoes enterWaiting by restoring the substate saved on entry and letting the speed monitor
	 * sample again; a call made while not waiting does nothing.
	 */
	protected synchronized void leaveWaiting()
	{
		if (waiting)
		{
			waiting = false;
			substate = savedSubstate;
			speedMonitor.setThrottled(false);
			notifyStateChange();
			Logger2.verbose(TAG, "Left waiting substate");
		}
	}
	
	/**
	 * Does nothing while already waiting, so savedSubstate keeps its first value. Example:
	 * substate 4 becomes 9 and is restored to 4 by leaveWaiting, while the throttled speed monitor
	 * skips sampling and sleeps its slower interval.
	 */
	protected synchronized void enterWaiting(int reason)
	{
		if (!waiting)
		{
			waiting = true;
			savedSubstate = substate;
			substate = 9;
        	waitReason = reason;
    		speedMonitor.setThrottled(true);
			notifyStateChange();
			Logger2.verbose(TAG, "Entered waiting substate");
		}
	}

	public int getWaitReason()
	{
		return waitReason;
	}
	
	public int getSubstate()
	{
		return substate;
	}
	
	/**
	 * Get the current progress percent.
	 */
	public float getProgress()
	{
		// while the progress thread runs, its interim value is shown; it climbs by 0.002 every 200ms
		// up to 0.04, which takes about 4 seconds. Afterwards the real progress takes over.
		if (progressThread.isRunning())
		{
			return progressThread.getProgress();
		}
		else
		{
			// After the thread stops, an active task shows its last interim value plus half the
			// real fraction, kept between progressFraction and 1. Example: interim 0.04 with
			// fraction 0.5 gives 0.29, so 0.5 is shown; fraction 0.02 gives 0.05, which is shown.
			float interim = isActive() ? progressThread.getProgress() + (progressFraction/2.0f) : 0.0f;
			return Math.min(Math.max(interim, progressFraction), 1.0f);
		}
	}
	
	public boolean isSpeedStable()
	{
		return speedMonitor.isShortTermStable();
	}
	
	public boolean isRateStable()
	{
		return speedMonitor.isLongTermStable();
	}
	
	/*
	 * Get the bytes per second
	 */
	public float getDownloadRate()
	{
		return speedMonitor.getShortTermRate();
	}
	
	/*
	 * Get the bytes per second
	 */
	public float getUploadRate()
	{
		return speedMonitor.getLongTermRate();
	}
	
	public JSONObject getExtras()
	{
		return extras;
	}
	
	public boolean isActive()
	{
		// True for every state other than 0 and 7, including paused, completed, cancelled and
		// error.
		return state != 0 && state != 7;
	}
	
	public boolean isPaused()
	{
		return state == 3;
	}
	
	public boolean isStarted()
	{
		return substate > 1;
	}
	
	public boolean isRestored()
	{
		return restored;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public MediaItem getSavedItem()
	{
		return savedItem;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public int getLastStatusCode()
	{
		return lastStatusCode;
	}

	public String getDescription()
	{
		return "";
	}

	public String getStatusDetail()
	{
		return null;
	}

	public int getDefaultMode()
	{
		return TranscodingUpload.UNKNOWN_STATE;
	}
	
	public int getCompressionType()
	{
		return MuxerFactory.NOCOMPRESS.ordinal();
	}
	
	public ByteRangeSource getOptions()
	{
		return null;
	}
	
	public void setTotalBytes(long size)
	{
		// Only the first nonzero size sticks; setting 0 leaves the field open to a later value.
		if (totalBytes == 0)
		{
			totalBytes = size;
		}
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
		
		// these request flags raise the priority
		if ((flags & 0x20) != 0 || (flags & 0x100) != 0)
		{
			// Priority only moves from 2 to 1 here; clearing the flags later does not restore 2.
			priority = 1;
		}
	}

	public void setBytesTransferred(long bytes)
	{
		this.bytesTransferred = bytes;
	}

	protected void setLastStatusCode(int status)
	{
		lastStatusCode = status;
	}
	
	/**
	 * Set this transfer state to waiting and requeue it at the top of the queue.
	 */
	public void requeueImmediately()
	{
		pause();
		state = 7;
		TransferManager.getInstance().enqueue(this, true);
	}
	
	/**
	 * Mark it cancelled, unless it already failed, and clean it up
	 * @param reason
	 */
	public void cancelWithReason(int reason)
	{
		// Order matters: the status code is recorded, the progress thread is stopped and joined,
		// and the manager drops and then re-indexes the task before the state changes.
		setLastStatusCode(reason);
		progressThread.stop();
		TransferManager.getInstance().removeTransfer(this);
		TransferManager.getInstance().indexTransfer(this);
		
		// unless there is an error, cancel it
		if (state != 6)
		{
			setState(5);
		}
	}
	
	public void failWithReason(int reason)
	{
		setLastStatusCode(reason);
		progressThread.stop();
		TransferManager.getInstance().removeTransfer(this);
		TransferManager.getInstance().indexTransfer(this);
		setState(6);
	}
	
	public void startTransfer()
	{
		// A task that already has a session skips the setup and only moves to state 2; otherwise
		// the progress thread starts only for resumable transfers.
		if (!hasSession())
		{
			progressFraction = 0;
			if (supportsResume())
			{
				progressThread.start();
			}
			// The sampling interval follows the file size: 1,000,000 bytes falls below the 0.1
			// floor and gets 100 ms with 10 samples a second, 65,536,000 bytes gets 500 ms and 2,
			// and 104,857,600 bytes maps 800 ms to 1000 ms and 1.
			speedMonitor.adjustInterval(mediaItem.getFileSize());
			speedMonitor.startSampling();
		}
		setState(2);
	}
	
	public void continueTransfer()
	{
		speedMonitor.adjustInterval(mediaItem.getFileSize());
		speedMonitor.startSampling();
		setState(2);
	}
	
	public void pause()
	{
		// The speed monitor keeps its thread and only stops posting while paused; the progress
		// thread is stopped and joined.
		speedMonitor.pauseUpdates();
		progressThread.stop();
		setState(3);
	}
	
	public void reset()
	{
		// setState(7) runs before substate becomes 1, so any notification it posts still carries
		// the old substate.
		progressFraction = 0;
		bytesTransferred = 0;
		setState(7);
		substate = 1;
	}
	
	public void continueOrWait()
	{
		// Substate 1 means the transfer never got going, so it returns to waiting (7); otherwise
		// it resumes as started (2). Speed updates resume in both cases.
		if (substate == 1)
		{
			setState(7);
		}
		else
		{
			setState(2);
		}
		speedMonitor.resumeUpdates();
	}
	
	public void stop()
	{
		speedMonitor.stopSampling();
		progressThread.stop();
		setState(5);
	}
	
	protected synchronized void setState(int toState)
	{
		// Only a real change is stored, and it is announced here only when there is no callback.
		// For states 2, 1 and 5, the item gets a new modification date, a play count of 0 becomes
		// 1, and the item is saved with this task as completion callback; a failure is logged and
		// the notification still goes out.
		boolean fireEvent = false;
		synchronized (this)
		{
			if (state != toState)
			{
				state = toState;
				// without a callback the change is saved and announced here
				if (callback == null)
				{
					fireEvent = true;
				}
			}
		}
		
		if (fireEvent)
		{
			if (toState == 2 || toState == 1 || toState == 5)
			{
				try
				{
					MediaItem mediaItem = getMediaItem();
					mediaItem.setLastModificationDate(new Date());
					if (mediaItem.getPlayCount() == 0)
					{
						mediaItem.setPlayCount(1);
					}
					MediaLibrary.getInstance().saveItem(mediaItem, this);
				}
				catch (Exception e)
				{
					Logger2.error(TAG, "error updating library: " + e.getMessage());
				}
			}
			
			notifyStateChange();
		}
	}
	
	private String sanitizeFileName(String src)
	{
		StringBuilder builder = new StringBuilder();
		int len = src.length();
		
		for (int i = 0; i < len; i++)
		{
			char c = src.charAt(i);
			// Each of / \ : * ? " < > becomes '_', so "a:b?.mp3" becomes "a_b_.mp3".
			if ("/\\:*?\"<>".indexOf(c) != -1)
			{
				c = '_';
			}
			builder.append(c);
		}
		
		return builder.toString();
	}
	
	/**
	 * Ensures the filename will be acceptable to the receiving devices when
	 * prefixes and file extensions are properly accounted for.
	 * While the UTF-8 bytes of the base name do not fit,
	 * the base name is trimmed by one character and the check is repeated.
	 * 
	 * @return the trimmed filename
	 */
	public static String trimName(String filename, int prefixLength)
	{
		Charset utf8 = Charset.forName("UTF-8");
		String extension = PathUtils.getExtension(filename);
		String basename = PathUtils.getBaseName(filename);
		final int MAX_BYTE_STRING = 250;

		// Example: prefix 10 and extension "mp3" leave 250 - 10 - 3 - 1 = 236 bytes for the base
		// name, the 1 being the dot, so a 240-byte ASCII base name loses its last 4 characters.
		int maxBaseLength = MAX_BYTE_STRING - prefixLength - extension.length() - 1;
		String tempbasename = basename;
		byte[] fileBytes = tempbasename.getBytes(utf8);
		
		while (fileBytes.length > maxBaseLength) 
		{
			tempbasename = tempbasename.substring(0, tempbasename.length() - 1);
			fileBytes = tempbasename.getBytes(utf8);
		}
		String trimmed = tempbasename;
		if (0 < extension.length()) {
			trimmed = tempbasename + '.' + extension;
		}
		Logger2.verbose(TAG, "trimmed " + filename + " to " + trimmed);
		return trimmed;
	}
	
	protected void logItem(String context, MediaItem item)
	{
		StringBuilder sb = new StringBuilder();
		if (context != null)
		{
			sb.append(context).append(' ');
		}
		// Logs the item's hash code in hex, followed by each property on its own indented line.
		sb.append("MediaItem: " + Integer.toHexString(item.hashCode()));
		for (Map.Entry<PropertyKey, ?> entry : item.getProperties().entrySet())
		{
			sb.append("\n\t").append(entry.getKey().toString()).append(": ").append(entry.getValue().toString());
		}
		Logger2.debug(TAG, sb.toString());
	}

	@Override
	public void onComplete(MediaLibrary lib, Exception e)
	{
		// Completion callback for the saveItem call in setState; a save error is only logged.
		if (e != null)
		{
			Logger2.debug(TAG, "Error saving media item");
		}
	}

}
