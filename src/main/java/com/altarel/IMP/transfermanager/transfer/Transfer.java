/*
 * Moves one media item between a local and a remote device, with a static factory and a restorer
 * that pick the concrete subclass from device-type bitmasks, flags and a saved record. Each
 * transfer holds an integer state (named in stateIds) plus a sub-state. setState, stop,
 * failWithReason and finishAndSave move the state, update the library item and post notifications
 * that listeners read. A TransferMonitor measures bytes and speed, while a ProgressTicker thread
 * feeds an early progress value that getProgress blends with progressOffset. stop, failWithReason
 * and finishAndSave release the transfer's slot in the TransferQueue singleton before setting the
 * final state.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.os.SystemClock;

import unnamed.MediaFormats;
import lib.base.common.transfers.HostReachability;
import lib.base.common.transfers.TransferCompletionListener;
import lib.base.common.transfers.TransferDelegate;
import lib.base.common.transfers.TransferQueue;
import lib.base.common.transfers.TransferRequest;
import lib.base.common.transfers.store.records.TransferRecord;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.ItemResult;
import java.util.Map;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.util.Connectivity;
import com.altarel.util.FileUtils;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.RateLimiter;
import com.altarel.util.URL;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public abstract class  Transfer implements MediaLibrarySaveListener, TransferDelegate
{
    /**
     * Maps state names to the integer codes stored in state and compared throughout this class,
     * e.g. 5 is Cancelled and 6 Error; code 1 has no name here, though setState checks for it.
     */
    public static HashMap<String, Integer> stateIds;
    /**
     * Counts constructions through the no-arg constructor; nothing here decrements it.
     */
    protected static long instanceCount;
    
    /**
     * restore assigns this straight from the record, and pause and suspendQueued assign 7
     * directly, both without notifications.
     */
    protected int state = 0;
    /**
     * 1 after restart, 9 while waiting (the previous value is kept in savedSubState), and 10
     * silences progress notifications; any value above 1 makes isMultiPart true.
     */
    protected int subState;
    protected long totalBytes;
    protected long bytesTransferred;
    private int waitReason;
    protected TransferDelegate listener;
    protected TransferCompletionListener completionHandler = null;
    protected TransferMonitor monitor;
	protected boolean restored;
	/**
	 * Set by stop or failWithReason: 0 from cancel, 1 from fail, 8 after the unsupported-format
	 * alert.
	 */
	protected int cancelReason;

    protected int remoteDeviceType;
    protected int localDeviceType;
    protected Device localDevice;
    /**
     * Defaults to 2 in the no-arg constructor; setFlags lowers it to 1 for flag bits 0x20 or 0x100
     * and never raises it back.
     */
    private int priority;
    protected Device remoteDevice;
    protected String deviceId;
    /**
     * Holds the local device's id, not its display name (title has that); isRemoteReachable looks
     * the device up by it.
     */
    protected String localDeviceName;
    protected String remoteDeviceName;
    protected String title;
    protected long startOffset;
    protected int retryCount;
    protected int flags;
    protected URL sourceUrl;
    protected URL destinationUrl;
    protected int itemSize;
    protected int itemFlags;
    protected MediaItem mediaItem;
    protected MediaItem outputItem;
    
    /**
     * Defaults to the transcoding default, which restore reads as a plain download.
     */
    protected int transferType = TranscodingTransfer.DEFAULT_TRANSFER_TYPE;
    protected JSONObject metadata;
    protected URL remoteUrl;
    protected URL fileUrl;
    protected String extra;
    protected HttpClientBase.RequestType requestType;

	protected int queuePosition;
	protected int chunkSize;
	protected TransferRequest requestTask;
	
	protected long createdTime;
	protected ProgressTicker progressTicker;
	/**
	 * Fraction of progress already reached, which the ticker and getProgress build on; resetting
	 * it to 0 restarts the blend from nothing.
	 */
	protected float progressOffset = 0.0f;

	/**
	 * Sync flags of the media item saved by markPending and written back by clearPending.
	 */
	protected int savedItemFlags;
	private int savedSubState;
	/**
	 * Guards enterWaiting and leaveWaiting so repeat calls do nothing and savedSubState is not
	 * overwritten.
	 */
	private boolean waiting = false;

    static
    {
        stateIds = new HashMap<String, Integer>();
        stateIds.put("NotStarted", 0);
        stateIds.put("Started", 2);
        stateIds.put("Paused", 3);
        stateIds.put("Completed", 4);
        stateIds.put("Cancelled", 5);
        stateIds.put("Error", 6);
        stateIds.put("Waiting", 7);
        stateIds.put("Restarting", 8);
        instanceCount = 0;
    }

	/**
	 * Returns null when the source item's device is unknown. When the local type has none of the
	 * bits 0x8003 or 0x4000, and it has any 0x19c bit while the remote type has any 0x8003 bit,
	 * the code picks upload, cloud, transcoding or plain download from bits 4 and 0x10 and then
	 * from flags. Other local types without those bits get an ItemTransfer built from the
	 * unresolved source item. With 0x8003 or 0x4000 set locally, only a remote type free of 0x8003
	 * bits gets a transfer.
	 */
	public static Transfer create(Device localDevice, MediaItem sourceItem, Profile profile, int flags)
	{
		Transfer transfer = null;
		int localDeviceType = localDevice.getType();
		String deviceId = sourceItem.getDeviceId();
		Device remoteDevice = DeviceManager.getInstance().getDevice(deviceId);
		MediaItem companionItem = null;
		
		if (remoteDevice != null)
		{
			int remoteDeviceType = remoteDevice.getType();
			// Container items are narrowed to the child held by the source device, so subclasses
			// get a concrete file.
			MediaItem remoteItem = 
				sourceItem.isContainer() ? sourceItem.getItemForDevice(deviceId) : sourceItem; 
	
			if (((localDeviceType & 0x8003) == 0) && 
			    ((localDeviceType & 0x4000) == 0) )
			{
				if (((localDeviceType & 0x19c) != 0) &&
				    (((remoteDeviceType & 0x8003) != 0) ||
					 ((remoteDeviceType & 0x8000) != 0)))
				{
					if ((localDeviceType & 4) != 0)
					{
						transfer = new UploadTransfer(localDevice, remoteItem);
					}
					else if ((localDeviceType & 0x10) != 0)
					{
						transfer = new CloudTransfer(localDevice, remoteItem);
					}
					else
					{
						// Transcoding is considered only when the service is available and the
						// item's format flags have a bit in 0xff00; bit 8 of the device code then
						// also attaches the original item as a companion.
						boolean transcodeOption = TranscodingTransfer.isTranscodingAvailable();
						if ((sourceItem.getFormatFlags() & 0xff00) == 0)
						{
							transcodeOption = false;
						}
					    if (transcodeOption && ((sourceItem.getDeviceCode() & 8) != 0))
					    {
					    	companionItem = sourceItem.getOriginalItem();
					    }
						// Flag 0x20 forces a standard-profile transcode and 0x100 forces a plain
						// download; only when both are absent does canTranscode decide with the
						// caller's profile.
						if (transcodeOption && ((flags & 0x20) != 0))
					    {
						    transfer = 
						        new TranscodingTransfer(localDevice, remoteItem, Profile.STANDARD);
					    }
					    else if ((flags & 0x100) != 0)
					    {
					    	transfer = new DownloadTransfer(localDevice, remoteItem, companionItem);
					    }
					    else if (transcodeOption &&
					    	TranscodingTransfer.canTranscode(remoteItem, profile))
					    {
						    transfer = 
						        new TranscodingTransfer(localDevice, remoteItem, 
								                        profile, companionItem);
					    }
						else
						{
							transfer = new DownloadTransfer(localDevice, remoteItem, companionItem);
			                if (transfer != null && ((flags & 0x81) != 0))
			    			{
			                	flags = 1;
			    			}
			                if (transfer != null && ((flags & 0x128) != 0))
			    			{
			                	flags = 8;
			    			}
						}
					}
				}
				else
				{
					transfer = new ItemTransfer(localDevice, sourceItem);
				}
			}
			else if ((remoteDeviceType & 0x8003) == 0)
			{
				if ((remoteDeviceType & 4) != 0)
				{
					transfer = new LocalTransfer(localDevice, remoteItem); 
				}
				else if ((remoteDeviceType & 0x10) != 0)
				{
					transfer = new RemoteTransfer(localDevice, remoteItem); 
				}
				else
				{
					transfer = new BasicTransfer(localDevice, remoteItem);
				}
			}
			// Tracking runs before setFlags, so the event depends only on device types and the
			// item.
			if (transfer != null)
			{
				trackTransfer(transfer);
			}
	        // Zero flags skip setFlags and leave the default priority of 2.
	        if ((transfer != null) && (flags != 0))
	        {
	        	transfer.setFlags(flags);
	        }
		}
		return transfer;
	}
    
	/**
	 * Returns 0 when the device is unknown. Otherwise it returns the file size, replaced by the
	 * transcoded estimate when the remote type has any 0x8003 bit and transcoding can handle the
	 * item with no specific profile.
	 */
	public static long estimateSize(MediaItem mediaItem, Profile profile)
	{
		String deviceId = mediaItem.getDeviceId();
		long size = 0;
    	Device remoteDevice = DeviceManager.getInstance().getDevice(deviceId);
    	if (remoteDevice != null)
    	{
    		int remoteDeviceType = remoteDevice.getType();
			MediaItem remoteItem = 
				mediaItem.isContainer() ? mediaItem.getItemForDevice(deviceId) : mediaItem; 
    		size = remoteItem.getFileSize();
    		if (((remoteDeviceType & 0x8003) != 0) &&
    			TranscodingTransfer.isTranscodingAvailable() &&
    			TranscodingTransfer.canTranscode(remoteItem, null))
    		{
    			size = TranscodingTransfer.estimateTranscodedSize(remoteItem, profile);
    		}
    	}
    	return size;

	}
    
	/**
	 * Posts one analytics event whose name is the item's global persistent id followed by a label.
	 * Bit 8 of the local type gives Cloud_Upload, any 0x8003 bit gives Download plus the resolved
	 * item's device id, and every remaining type gives Send_To plus the local device id.
	 */
	protected static void trackTransfer(Transfer transfer)
	{
		int type = transfer.getLocalDeviceType();
		MediaItem mediaItem = transfer.getMediaItem();
		Device targetDevice = transfer.getLocalDevice();
		MediaEntity groupItem = mediaItem.isContainer() ? mediaItem.getItemForDevice(mediaItem.getDeviceId()) : mediaItem;
		
		if ((type & 8) != 0)
		{
			EventTracker.getInstance().trackEvent(mediaItem.getGlobalPersistentId() + "Cloud_Upload");
		}
		else if ((type & 0x8003) != 0)
		{
			EventTracker.getInstance().trackEvent(
				mediaItem.getGlobalPersistentId() + "Download" + groupItem.getDeviceId());
		}
		else if ((type & (8 | 0x8003)) == 0)
		{
			EventTracker.getInstance().trackEvent(
				mediaItem.getGlobalPersistentId() + "Send_To" + 
				targetDevice.getDeviceId());
		}
	}
    
    /**
     * Resets the monitor's total to the item's file size before starting it, then reports Started
     * (2).
     */
    public void start()
    {
		monitor.setTotalBytes(mediaItem.getFileSize());
		monitor.start();
		setState(2);
    }

    /**
     * Clears progress and the byte count, then parks the transfer as Waiting (7) with sub-state 1,
     * which makes resumeOrStart return it to Waiting instead of Started; the restart is tracked
     * like a new transfer.
     */
    public void restart()
    {
    	Transfer.this.progressOffset = 0.0f;
		Transfer.this.bytesTransferred = 0;
		setState(7);
		subState = 1;
		Transfer.trackTransfer(Transfer.this);
    }

    public void resumeOrStart()
    {
    	if (Transfer.this.subState == 1)
    	{
    		setState(7);
    	}
    	else
    	{
    		setState(2);
    	}
		// The monitor resumes in both branches, even when the state goes back to Waiting.
		monitor.resume();
    }
    
    /**
     * A transfer that already has a request task keeps its progress and monitor as they are and is
     * only marked Started; otherwise progress restarts from zero and the monitor is reset to the
     * file size.
     */
    public void resumeTransfer()
    {
    	if (!hasRequestTask())
    	{
	    	Transfer.this.progressOffset = 0.0f;
	    	// The base class returns false here, so the ticker starts only in subclasses that
	    	// override supportsWaiting.
	    	if (supportsWaiting())
	    	{
	    		progressTicker.start();
	    	}
			monitor.setTotalBytes(mediaItem.getFileSize());
			monitor.start();
    	}
		setState(2);
    }

    /**
     * Unlike stop, this leaves the queue slot and queue entry untouched and records no cancel
     * reason.
     */
    public void cancelTransfer()
    {
		monitor.cancel();
		// ProgressTicker.stop joins the ticker thread, so this can block for up to one 200 ms
		// sleep.
		progressTicker.stop();
		setState(5);
    }

    public void pauseNow()
    {
		monitor.pause();
		progressTicker.stop();
		setState(3);
    }
    
    public void suspend()
    {
		setState(7);
    }

    // remembers the item's sync flags and marks it as queued
    public void markPending()
    {
    	// Pairs with clearPending, which writes these saved flags back; a second markPending
    	// before it would save flags that already carry 0x20.
    	savedItemFlags = mediaItem.getSyncFlags();
    	mediaItem.setSyncFlags(savedItemFlags | 0x20);
    	setState(7);
    }

    public void clearPending()
    {
    	mediaItem.setSyncFlags(savedItemFlags);
    	TransferMonitor transferMonitor = monitor;
    	if (transferMonitor != null)
    	{
    		transferMonitor.cancel();
    	}
    }
    
	/**
	 * Uses 1 MiB chunks, or 128 KiB when a mobile connection is up, and logs only when the value
	 * changes.
	 */
	protected synchronized void updateChunkSize()
	{
        int size = 1048576;
        if (Connectivity.isMobileConnected(App.getInstance()))
		{
        	size = 131072;
		}
		if (size != chunkSize)
		{
			chunkSize = size;
			Logger.debug(
				"RP-Transfer", "setting chunk size to " + chunkSize);
		}
	}
	
    /**
     * Calls the no-arg constructor first so the ticker, monitor and default priority exist before
     * the device fields are derived. A missing device leaves its type at -1 and its name empty,
     * and title takes the local device's display name.
     */
    protected Transfer(Device localDevice, MediaItem sourceItem)
    {
        this();
        this.localDevice = localDevice;
        this.mediaItem = sourceItem;
        this.remoteDevice = DeviceManager.getInstance().getDevice(sourceItem.getDeviceId());
        this.deviceId = sourceItem.getDeviceId();
        this.localDeviceName = (localDevice != null ? localDevice.getDeviceId() : null);
        this.remoteDeviceType = (remoteDevice != null ? remoteDevice.getType() : -1);
        this.localDeviceType = (localDevice != null ? localDevice.getType() : -1);
        this.remoteDeviceName = (remoteDevice != null ? remoteDevice.getName() : "");
        this.title = (localDevice != null ? localDevice.getName() : "");
    }

    /**
     * Each construction bumps instanceCount, records the creation time from the elapsed-time clock
     * and attaches a fresh ticker and monitor bound to this transfer.
     */
    protected Transfer()
    {
    	instanceCount++;
    	App.getInstance();
        this.progressTicker = new ProgressTicker(this);
        this.createdTime = SystemClock.elapsedRealtime();
        this.monitor = new TransferMonitor(this);
        this.priority = 2;
    }

    public void cancel()
    {
    	stop(0);
    }
    
    /**
     * Restores the sub-state saved by enterWaiting and tells the monitor and listeners; it does
     * nothing when not waiting, and waitReason keeps its last value.
     */
    protected synchronized void leaveWaiting()
    {
    	if (waiting)
    	{
    		waiting = false;
    		subState = savedSubState;
    		monitor.setWaiting(false);
    		notifyStateChange();
    		Logger.info("RP-Transfer", "Left waiting substate");
    	}
    }
    
    /**
     * Saves the current sub-state, switches to 9 and records the reason; a second call while
     * already waiting is ignored, so the first saved sub-state survives.
     */
    protected synchronized void enterWaiting(int reason)
    {
    	if (!waiting)
    	{
    		waiting = true;
    		savedSubState = subState;
    		subState = 9;
    		waitReason = reason;
    		monitor.setWaiting(true);
    		notifyStateChange();
    		Logger.info("RP-Transfer", "Entered waiting substate");
    	}
    }
    
    /**
     * Frees the queue slot first. When there is an item or a group, it passes them to the library
     * as additions for the local device, and library errors are logged without stopping
     * completion. The transfer is then marked Completed (4), and the completion handler, if any,
     * receives the sub-state.
     */
    protected void finishAndSave(final MediaItem mediaItem, final MediaItemGroup groupItem)
    {
    	TransferQueue.getInstance().releaseSlot(this);
		if ((mediaItem != null) || (groupItem != null))
		{
	        final List<MediaItem> added = new ArrayList<MediaItem>();
	        if (mediaItem != null)
	        {
	        	added.add(mediaItem);
	        }
	        List<MediaItemGroup> podcastAdded = null;
	        if (groupItem != null)
	        {
	        	podcastAdded = new ArrayList<MediaItemGroup>();
	        	podcastAdded.add(groupItem);
	        }
            try
			{
				if (mediaItem != null)
				{
					logItem("Transfer New", mediaItem);
				}
				MediaLibrary.getInstance().reconcileChangesWithToken(
					localDevice.getDeviceId(), null, added, null, podcastAdded, null, 2, null);
			}
			catch (Exception e)
			{
				Logger.error("RP-Transfer", "error updating library: " + e.getMessage());
			}
		}
		setState(4);
		TransferCompletionListener handler = Transfer.this.completionHandler;
		if (handler != null)
		{
			handler.onTransferComplete(Transfer.this, Transfer.this.subState);
		}
    }

    /**
     * Copies the source item's properties into a new item owned by the local device, pointing at
     * destinationUrl and keeping the global persistent id. Item size and flags come from this
     * transfer when non-zero, else from the source; e.g. an itemSize of 0 keeps the source's size.
     * The result is also stored as outputItem.
     */
    protected MediaItem createItem(String persistentId)
    {
    	logItem("Source", mediaItem);
     	MediaItem item = new MediaItem(mediaItem.getProperties(), true);
		item.setDeviceId(localDevice.getDeviceId());
		item.setLibraryInsertionDate(new Date());
    	item.setUrl(destinationUrl);
		item.setPersistentId(persistentId);
		item.setGlobalPersistentId(mediaItem.getGlobalPersistentId());
		int size = getItemSize();
		item.setItemSize(size != 0 ? size : mediaItem.getItemSize());
		int flags = getItemFlags();
		item.setItemFlags(flags != 0 ? flags : mediaItem.getItemFlags());
		outputItem = item;
		return item;
    }
    
	/**
	 * Builds one debug entry from an optional title, the item's hash code in hex, and each
	 * property on its own tab-indented line.
	 */
	protected void logItem(String title, MediaItem item)
    {
    	StringBuilder sb = new StringBuilder();
    	if (title != null)
    	{
    		sb.append(title).append(' ');
    	}
    	sb.append("MediaItem: " + Integer.toHexString(item.hashCode()));
    	Map<PropertyKey, Object> r = item.getProperties();
    	for (PropertyKey key : r.keySet())
    	{
    		sb.append("\n\t").append(key.toString()).append(": ").append(r.get(key));
    	}
    	Logger.debug("RP-Transfer", sb.toString());
    }
    
    /**
     * pauseNow reports Paused (3); state is then set to Waiting (7) directly with no notification,
     * so listeners last saw Paused, and the queue requeues the transfer with reorder set.
     */
    public void pause()
    {
    	pauseNow();
        state = 7;
		TransferQueue.getInstance().requeue(this, true);
    }
    
    public void fail()
    {
    	failWithReason(1);
    }
    
    @Override
    public void mediaLibraryDidSave(MediaLibrary library, Exception exception) 
	{
		if (exception != null)
		{
			Logger.debug("RP-Transfer", "Error saving media item");
		}
	}

    /**
     * Works like pause, but the caller chooses whether the queue reorders.
     */
    public void suspendQueued(boolean reorder)
    {
    	pauseNow();
        state = 7;
		TransferQueue.getInstance().requeue(this, reorder);
    }
   
    /**
     * True for every state except NotStarted (0) and Waiting (7), so Completed, Cancelled and
     * Error count as active.
     */
    public boolean isActive()
    {
        return (((state != 0) && (state != 7)));
    }

    public boolean isFailed()
    {
        return ((state == 5) || (state == 6));
    }

    public boolean isPaused()
    {
        return (state == 3);
    }

    /**
     * Refreshes both device fields from the device manager, so the stored references change as a
     * side effect. Both devices must be in state 3. The remote share URL is then probed with a
     * 4000 timeout if the remote type has any 0x19c bit, else the local one if its type does, else
     * the state check alone decides.
     */
    public boolean isRemoteReachable()
    {
    	remoteDevice = DeviceManager.getInstance().getDevice(deviceId);
    	localDevice = DeviceManager.getInstance().getDevice(localDeviceName);
    	boolean reachable = true;
    	if ((remoteDevice == null) || (remoteDevice.getState() != 3))
    	{
    		reachable = false;
    	}
    	if ((localDevice == null) || (localDevice.getState() != 3))
    	{
    		reachable = false;
    	}
		if (reachable)
		{
			if ((remoteDevice.getType() & 0x19c) != 0)
			{
				reachable = 
					HostReachability.isReachable(
						remoteDevice.getShareUrlValue(), 
						4000);
			}
			else if ((localDevice.getType() & 0x19c) != 0)
			{
				reachable = 
					HostReachability.isReachable(
						localDevice.getShareUrlValue(), 
						4000);
			}
		}
    	return reachable;
    }
    
    public boolean isRestored()
    {
    	return restored;
    }
    
    public boolean supportsWaiting()
    {
		return false;
    }
    
    /**
     * Unlike isRemoteReachable, this checks only the remote device's state and leaves the fields
     * untouched.
     */
    public boolean isDeviceOnline()
    {
    	Device remoteDevice = DeviceManager.getInstance().getDevice(deviceId);
    	return ((remoteDevice != null)&&(remoteDevice.getState() == 3));
    }

    public void setGroupIds(List<String> groupIds)
    {
    	Logger.info("RP-Transfer", "setGroupIds " + groupIds);
    }
    
    /**
     * Sub-state 10 suppresses progress notifications; the ticker thread calls this on every tick
     * while it runs.
     */
    public void notifyProgress()
    {
    	if (subState != 10)
    	{
    		NotificationCenter.getInstance().postNotification("transfer.progress", null, this);
    	}
		SystemClock.elapsedRealtime();
    }

    /**
     * Posts a state-change notification, plus a completion one with this transfer as sender when
     * the state is Completed (4). It then sends the state to download tracking when the local type
     * has any 0x8003 bit, or to transfer tracking when the type has neither those bits nor bit 8.
     */
    protected void notifyStateChange()
    {
        NotificationCenter.getInstance().postNotification("transfer.state.change", null, this);
        if (getState() == 4)
        {
            NotificationCenter.getInstance().postNotification("transfer.complete", this, this);
        }
        if ((getLocalDeviceType() & 0x8003) != 0)
        {
        	EventTracker.getInstance().trackDownloadState(getMediaItem(), getState());
        }
        else if (((getLocalDeviceType() & 8) == 0) && ((getLocalDeviceType() & 0x8003) == 0))
        {
        	EventTracker.getInstance().trackTransferState(
    			getMediaItem(), getState(), 
    			getLocalDeviceName(), getLocalDeviceType());
        }
        Logger.debug("RP-Transfer", "posting state change notification: " + state);
    }

    /**
     * Side effects run only when the state really changes and no completion handler is set; with a
     * handler set, the new code is stored silently. For codes 1, 2 and 5 the media item gets a new
     * modification date, a transfer status of 0 is raised to 1, and the library is asked to update
     * it with this transfer as save listener; failures are logged.
     */
    public void setState(int newState)
    {
    	synchronized (this)
    	{
			boolean changed = false;
			synchronized (this)
			{
				if (state != newState)
				{
					state = newState;
					changed = completionHandler == null;
				}
			}
			if (changed)
			{
				if ((newState == 2) || (newState == 1) || (newState == 5))
				{
                    try
                    {
                        MediaItem item = Transfer.this.getMediaItem();
                        item.setLastModificationDate(new Date());
                        if (item.getTransferStatus() == 0)
                        {
                            item.setTransferStatus(1);
                        }
                        MediaLibrary.getInstance().updateItem(item, this);
                    }
                    catch (Exception e)
                    {
                        Logger.error("RP-Transfer", "error updating library: " + e.getMessage());
                    }
				}
				notifyStateChange();
	    	}
    	}
    }

    protected void setRequestTask(TransferRequest task)
    {
    	requestTask = task;
    }
    
    protected TransferRequest getRequestTask()
    {
    	return requestTask;
    }
    
    protected boolean hasRequestTask()
    {
    	return requestTask != null;
    }
    
    public void setCompletionHandler(TransferCompletionListener handler)
    {
        completionHandler = handler;
    }

    /**
     * Keeps the first non-zero offset; later calls have no effect once startOffset is non-zero.
     */
    public void initStartOffset(long offset)
    {
    	if (Transfer.this.startOffset == 0)
			{
    		Transfer.this.startOffset = offset;
			}
    }
    
    public void setBytesTransferred(long bytes)
	{
		this.bytesTransferred = bytes;
	}

	protected void setCancelReason(int reason)
	{
		this.cancelReason = reason;
	}

	/**
	 * Bits 0x20 or 0x100 raise priority to 1; other flags leave the current priority as it is.
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
		if (((flags & 0x20) != 0) ||
			((flags & 0x100) != 0))
		{
			this.priority = 1;
		}
	}

	/**
	 * Records the reason, stops the ticker, frees the queue slot and removes the transfer from the
	 * queue before reporting Error (6).
	 */
	public void failWithReason(int reason)
    {
		setCancelReason(reason);
		progressTicker.stop();
        TransferQueue.getInstance().releaseSlot(this);
        TransferQueue.getInstance().dequeue(this);
        setState(6);
    }
    
	/**
	 * Same teardown as failWithReason, but the final state is Cancelled (5) unless the transfer is
	 * already in Error, which is never overwritten.
	 */
	public void stop(int reason)
    {
		setCancelReason(reason);
		progressTicker.stop();
        TransferQueue.getInstance().releaseSlot(this);
        TransferQueue.getInstance().dequeue(this);
        if (state != 6)
        {
            setState(5);
        }
    }

	/**
	 * While the ticker runs, its value is returned as is. Otherwise an active transfer shows the
	 * ticker value plus half of progressOffset, never below progressOffset and capped at 1; e.g.
	 * ticker 0.04 with offset 0.02 gives 0.05, and offset 0.5 gives 0.5. An inactive one shows
	 * progressOffset, capped at 1.
	 */
	public float getProgress()
    {
    	float progress;
    	if (progressTicker.isRunning())
    	{
    		progress = progressTicker.getProgress();
    	}
    	else 
    	{
    		progress = Math.min(Math.max(isActive() ? progressTicker.getProgress() + ((progressOffset)/2) : 0, progressOffset), 1);
    	}
    	return progress;
    }
 
	public float getMonitorSpeed()
    {
        return monitor.getSpeed();
    }

	public float getMonitorProgress()
    {
        return monitor.getProgress();
    }

	public long getBytesTransferred()
    {
        return bytesTransferred;
    }

	public long getStartOffset()
    {
        return startOffset;
    }

	public String getDeviceId()
    {
        return deviceId;
    }

	public MediaItem getMediaItem()
    {
        return mediaItem;
    }

	public Device getRemoteDevice()
    {
        return remoteDevice;
    }

	/** The device the transfer goes to: the local one (an upload's is the cloud). */
	public Device getTargetDevice()
    {
        return getLocalDevice();
    }

	private String response;

	/** The server's answer to the finished transfer (an upload's commit reply). */
	public synchronized String getResponse()
    {
        return response;
    }

	public synchronized void setResponse(String response)
    {
        this.response = response;
    }

	/** The id of the asset the finished upload made on the target. */
	public String getAssetId()
    {
        return com.altarel.IMP.device.cloud.AssetIdParser.extractAssetId(getResponse());
    }
    
	public Device getLocalDevice()
    {
        return localDevice;
    }
    
	public int getLocalDeviceType()
    {
        return localDeviceType;
    }
    
	public String getLocalDeviceName()
    {
        return localDeviceName;
    }
    
	public String getTitle()
    {
        return title;
    }

	public String getRemoteDeviceName()
    {
        return remoteDeviceName;
    }
     
	public long getTotalBytes()
    {
        return totalBytes;
    }

	public int getState()
    {
        return state;
    }

	public int getQueuePosition()
	{
		return queuePosition;
	}
	
	public int getCancelReason()
	{
		return cancelReason;
	}

	public int getRemoteDeviceType()
	{
		return remoteDeviceType;
	}

	public int getWaitReason()
	{
		return waitReason;
	}

	public int getPriority()
	{
		return priority;
	}

	/** Below 2 the queue puts the transfer in front of the others. */
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	/** Queues this transfer at the given priority. */
	public void enqueue(int priority)
	{
		setPriority(priority);
		TransferQueue.getInstance().enqueue(this);
	}
	
	public int getItemSize()
	{
		return itemSize;
	}
	
	public int getItemFlags()
	{
		return itemFlags;
	}
	
	/**
	 * Shows an alert and stops the transfer with reason 8 only after the alert is dismissed, so
	 * the state is unchanged while the alert is visible.
	 */
	protected void showUnsupportedError()
	{
		AlertPresenter
		    .showAlert(
			    com.altarel.RealPlayerCloud.R.string.transfermanager_errortitle_upload, 
			    com.altarel.RealPlayerCloud.R.string.media_file_type_not_supported, 
			    com.altarel.RealPlayerCloud.R.string.dialog_button_ok, 
			    new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(
				ViewController viewController, int result)
			{
				stop(8);
			}
		});
	}
	
	public MediaItem getOutputItem()
	{
		return outputItem;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public long getCreatedTime()
	{
		return createdTime;
	}
	
	public boolean isMonitorIdle()
	{
		return monitor.isIdle();
	}
	
	public boolean isWorking()
	{
		return monitor.isWorking();
	}
	
	/**
	 * Any sub-state above 1 counts, including the waiting sub-state 9.
	 */
	public boolean isMultiPart()
	{
		return subState > 1;
	}

	public int getSubState()
	{
		return subState;
	}
	
	public abstract int getKind();
	
	/**
	 * Missing URLs here and in the getters below are returned as empty strings rather than null.
	 */
	public String getSourceUrl()
	{
		return sourceUrl != null ? sourceUrl.toString() : "";
	}
	
	public String getDestinationUrl()
	{
		return destinationUrl != null ? destinationUrl.toString() : "";
	}
	
	public String getFileUrl()
	{
		return fileUrl != null ? fileUrl.toString() : "";
	}
	
	public String getRemoteUrl()
	{
		return remoteUrl != null ? remoteUrl.toString() : "";
	}

	public int getDefaultTransferType()
	{
		return TranscodingTransfer.DEFAULT_TRANSFER_TYPE;
	}

	public int getDefaultProfileOrdinal()
	{
		return Profile.NOCOMPRESS.ordinal();
	}

	public JSONObject getMetadata()
	{
		return metadata;
	}
	
	public String getStatusText()
	{
		return null;
	}

	/**
	 * Supplies early progress from its own thread; start spawns a new thread named PS on each
	 * call, and stop clears running and joins that thread.
	 */
	public static class ProgressTicker implements Runnable
	{
		private float progress;
		private boolean running = false;
		private Transfer transfer;
		private Thread thread;
		
		public ProgressTicker(Transfer transfer)
		{
			this.transfer = transfer;
		}
		
		public float getProgress()
		{
			return progress;
		}
		
		public boolean isRunning()
		{
			return running;
		}
		
		public void start()
		{
			thread = new Thread(this, "PS");
			running = true;
			thread.start();
		}
		
		/**
		 * Joining waits for the current sleep to end, up to 200 ms; an interrupt during the join
		 * is ignored and the thread reference is still dropped.
		 */
		public void stop()
		{
			running = false;
			if (thread != null)
			{
				try
				{
					thread.join();
				}
				catch (InterruptedException e)
				{
				}
				thread = null;
			}

		}
		
		// steps the reported progress up to 0.04 while the real progress lags behind
		@Override
		public void run()
		{
			// With 0.002 per tick and a 200 ms sleep, the loop runs about 20 ticks, roughly 4
			// seconds, before ending on its own.
			float unit = 0.002f;
			float step = 0;
			this.progress = 0;
			int interval = 200;
			
			while (running && (step < 0.04f))
			{
				float offset = transfer.progressOffset;
				// Each tick reports the larger of the step and progressOffset; e.g. at step 0.01
				// the value is 0.03 with offset 0.03 and 0.01 with offset 0.
				if (step < (offset / 2) + 0.04f)
				{
					if (offset < step)
					{
						progress = step;
					}
					else
					{
						progress = offset;
					}
				}
				else if (progress < offset)
				{
					progress = offset;
				}
				transfer.notifyProgress();
				step += unit;
				try
				{
					Thread.sleep(interval);
				}
				catch (InterruptedException e)
				{
				}
			}
			// Clearing running on exit makes getProgress switch to its blended formula.
			running = false;
		}
	}

	/**
	 * Rebuilds a transfer from a saved record. It chooses the subclass with the same type tests as
	 * create, but from the stored device types, then copies the stored fields straight in. Other
	 * combinations become an ItemTransfer when both types are non-zero. State, sub-state and
	 * priority are assigned directly, so no notifications fire, and restored is set.
	 */
	public static Transfer restore(TransferRecord restoreData, MediaItem item)
	{
        Transfer transfer = null;
		int deviceType = restoreData.getRemoteDeviceType();
		int localDeviceType = restoreData.getLocalDeviceType();
		
		if (item.isContainer())
		{
			item = item.getItemForDevice(restoreData.getDeviceId());
		}
		if ((localDeviceType & 0x8003) != 0)
		{
			NetworkTransfer networkTransfer = null;
			if ((deviceType & 0x8003) == 0)
			{
				if ((deviceType & 4) != 0)
				{
					networkTransfer = new LocalTransfer();
					transfer = networkTransfer;
				}
				else if ((deviceType & 0x10) != 0)
				{
					networkTransfer = new RemoteTransfer();
					transfer = networkTransfer;
				}
				else
				{
					networkTransfer = new BasicTransfer();
					transfer = networkTransfer;
				}
			}
			
			// The saved byte range is copied so the rebuilt transfer has the same bounds as
			// before.
			networkTransfer.rangeStart = restoreData.getRangeStart();
			networkTransfer.rangeEnd = restoreData.getRangeEnd();
		}
		else if (((localDeviceType & 0x19c) != 0) &&
			    ((deviceType & 0x8003) != 0))
		{
			RangedTransfer rangedTransfer = null;
			if ((localDeviceType & 4) != 0)
			{
				rangedTransfer = new UploadTransfer();
				transfer = rangedTransfer;
			}
			else if ((localDeviceType & 0x10) != 0)
			{
				rangedTransfer = new CloudTransfer();
				transfer = rangedTransfer;
			}
			else if (restoreData.getTransferType() == TranscodingTransfer.DEFAULT_TRANSFER_TYPE)
			{
				rangedTransfer = new DownloadTransfer(item);
				transfer = rangedTransfer;
			}
			else
			{
				rangedTransfer = new TranscodingTransfer(item);
				transfer = rangedTransfer;
				((TranscodingTransfer)rangedTransfer).setProfile(
					Profile.fromOrdinal(restoreData.getProfileOrdinal()));
			}
			
			rangedTransfer.rangeSource = restoreData.getRangeSource();
			rangedTransfer.rangeLength = restoreData.getRangeLength();
			// The rate limiter gets its byte and time counters back from the record.
			rangedTransfer.getRateLimiter().restoreState(
				restoreData.getLimiterBytes(), 
				restoreData.getLimiterTime());
	    }
        else if ((localDeviceType != 0) && (deviceType != 0))
        {
            transfer = new ItemTransfer();
        }

        if (transfer != null)
		{
            transfer.mediaItem = item;
			transfer.deviceId = restoreData.getDeviceId();
			transfer.localDeviceName = restoreData.getLocalDeviceName();
			transfer.remoteDeviceType = restoreData.getRemoteDeviceType();
			transfer.localDeviceType = restoreData.getLocalDeviceType();
			transfer.remoteDeviceName = restoreData.getRemoteDeviceName();
			transfer.title = restoreData.getTitle();
			transfer.state = restoreData.getState();
			transfer.subState = restoreData.getSubState();
			transfer.flags = restoreData.getFlags();
			transfer.startOffset = restoreData.getStartOffset();
			transfer.restored = true;
			transfer.priority = restoreData.getPriority();
			transfer.destinationUrl = restoreData.getDestinationUrl();
			transfer.sourceUrl = restoreData.getSourceUrl();
			transfer.fileUrl = restoreData.getFileUrl();
			transfer.remoteUrl = restoreData.getRemoteUrl();
			transfer.extra = restoreData.getExtra();
			transfer.transferType = restoreData.getTransferType();
		}
		return transfer;
	}

    /**
     * The delegate callbacks do nothing in the base class.
     */
    public void onStart()
    {
    }
    
    public void onResume()
    {
    }
    
	public void onRequest(String requestName, URL requestUrl, HashMap<String, String> entries)
	{
	}
    
    /**
     * Shortens the base name one character at a time until its UTF-8 form fits in 250 bytes minus
     * the header size, the extension and its dot, then puts the extension back. E.g. headerSize 10
     * and extension mp4 leave 236 bytes, so a 240-letter ASCII name loses its last 4 letters. The
     * extension is never shortened.
     */
    public static String trimFileName(String fileName, int headerSize)
    {
    	String trimmedFile = fileName;
    	Charset set = Charset.forName("UTF-8");
    	String extension = FileUtils.getExtension(fileName);
    	String name = FileUtils.getBaseName(fileName);
    	int size = name.length();
    	int maxSize = 250 - (headerSize + extension.length() + 1);
    	trimmedFile = name;
    	byte[] encoded = name.getBytes(set);
    	while (encoded.length > maxSize)
    	{
    		name = name.substring(0, size - 1);
    		size--;
    		encoded = name.getBytes(set);
    	}
    	trimmedFile = name;
    	if (extension.length() > 0)
    	{
    		trimmedFile = name + "." + extension;
    	}
    	Logger.info("RP-Transfer", "trimmed "  + fileName + " to " + trimmedFile);
    	return trimmedFile;
    }

    /**
     * Replaces each of / \ : * ? " < > with an underscore, keeping the length unchanged.
     */
    private String sanitizeFileName(String fileName)
    {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < fileName.length(); i++)
    	{
    		char ch = fileName.charAt(i);
    		if ("/\\:*?\"<>".indexOf(ch) != -1)
    		{
    			ch = '_';
    		}
    		sb.append(ch);
    	}
    	return sb.toString();
    }
    
    /**
     * Starts from the sanitized name. Without an extension it appends the container extension of
     * the item's format, or m4v for DOWNLOAD_CLOUD_MP4. If the existing extension is not a known
     * container type and the format is neither -1 nor 0, the format's extension is appended after
     * it, so clip.abc gains a second extension. For DOWNLOAD_CLOUD_MP4 the last extension is then
     * replaced with m4v.
     */
    protected String buildFileName(HttpClientBase.RequestType requestType)
    {
		String baseFileName = sanitizeFileName(mediaItem.getFileName());
    	String fileName = baseFileName;
		if (FileUtils.getExtension(baseFileName).isEmpty())
		{
			String extension = requestType != HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4 ?
				MediaFormats.getContainerExtension(mediaItem.getFormat()) : "m4v";
			fileName = baseFileName + "." + extension;
		}
		else
		{
			if (MediaFormats.getContainerTypeFromExtension(FileUtils.getExtension(baseFileName)) == -1)
			{
				int format = mediaItem.getFormat();
				if ((format != -1) && (format != 0))
				{
					fileName = baseFileName + "." + MediaFormats.getContainerExtension(format);
				}
			}
			if (requestType == HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4)
			{
				fileName = FileUtils.replaceExtension(fileName, "m4v");
			}
		}
		return fileName;
    }
    
	/**
	 * The base versions return empty strings, null status text and no rate limiter.
	 */
	public String getUserAgent()
	{
		return "";
	}

	public String getDescription()
	{
		return "";
	}

	public String getSubtitle()
	{
		return "";
	}

	public RateLimiter getRateLimiter()
	{
		return null;
	}
}
