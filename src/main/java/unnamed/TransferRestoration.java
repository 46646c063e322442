package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.res.Resources;
import android.os.SystemClock;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Restores saved transfers: a subclass loads the records, startRestoration() waits on a thread for
 * their devices, shows a resume message and then re-enqueues the tasks.
 */
public abstract class TransferRestoration implements Runnable
{
    private void reattachItems()
    {
        // transfers is non-null here because run() is only started after startRestoration() checks
        // it.
        for (TransferState record : transfers)
        {
            // get the MediaItem and the source and target devices, if cached
            LibraryQuery query = LibraryQuery.forName(record.gpid);
            List<MediaItem> list = MediaLibrary.getInstance().queryEntities(query);

            for (MediaItem entity : list)
            {
                // A record matches only on both persistent id and source device, and at most one
                // task is made per record.
                if (entity.getPersistentId().equals(record.pid) && entity.getDeviceId().equals(record.sourceDevice))
                {
                    TransferTask ti = TransferTask.fromRecord(record, entity);

                    // When no task can be built from the record, it is skipped without notice.
                    if (ti != null)
                    {
                        TransferManager.getInstance().enqueue(ti);

                        List<MediaItem> items = new ArrayList<MediaItem>();
                        items.add(entity);
                        TransferNotifier.getInstance().addRecord(items, record.getTargetDevice());
                    }

                    break;
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------

    /**
     * Loads the state from storage.
     * @param deviceId The global unique identifier for the device whose state is being loaded.
     */
    abstract public void loadState(String deviceId);

    /**
     * Saves the state using the list of transfers and the provide device identifier.
     * @param transfers The list of transfers.
     * @param deviceId The global unique identifier for the device whose state is being saved.
     */
    public void saveState(List<TransferTask> transfers, String deviceId)
    {
        // Replaces guid and transfers with a snapshot of the list, which subclasses then
        // serialize.
        this.guid = deviceId;
        this.transfers = new ArrayList<TransferState>();

        for (TransferTask task : transfers)
        {
            TransferState state = new TransferState(this);
            state.pid = task.getMediaItem().getPersistentId();
            state.gpid = task.getMediaItem().getGlobalPersistentId();
            // This getter-to-field pairing is the saved format; changing it changes what restored
            // records hold.
            state.sourceDevice = task.getItemId();
            state.targetDevice = task.getSourceId();
            state.sourceDeviceType = task.getTargetFlags();
            state.targetDeviceType = task.getSourceFlags();
            state.sourceDeviceName = task.getTargetName();
            state.targetDeviceName = task.getSourceName();
            state.type = task.getSourceKind();
            state.purpose = task.getFlags();
            state.state = task.getState();
            state.substate = task.getSubstate();
            state.bytecount = task.getSizeBytes();
            state.uploadId = task.getStatusDetail();
            state.filesize = task.getTotalBytes();
            state.sourceContentUrl = task.getTitle();
            state.targetContentUrl = task.getArtist();
            state.sourceImageUrl = task.getAlbum();
            state.targetImageUrl = task.getGenre();
            state.downloadUrl = task.getHint();
            state.baseDownloadUrl = task.getSummary();

            ByteRangeSource options = task.getOptions();
            // Without options, both checksum fields stay 0.
            if (options != null)
            {
                state.checksumOffset = options.getSize();
                state.checksumValue = options.getLength();
            }

            state.transcodedFilePath = task.getDescription();
            state.transcodeState = task.getDefaultMode();
            state.priority = task.getPriority();
            state.transcodeProfile = task.getCompressionType();

            this.transfers.add(state);
        }
    }

    /**
     * Clears any saved state.
     */
    abstract public void clearState();

    /**
     * Kicks off state restoration. If there is any saved state, a thread will be created in order to complete the process.
     */
    public void startRestoration()
    {
        // Nothing saved means no thread is started.
        if (transfers != null && !transfers.isEmpty())
        {
            // get all of the devices associated with transfers in the restoration state
            HashMap<String, MediaDevice> map = new HashMap<String, MediaDevice>();

            for (TransferState state : transfers)
            {
                MediaDevice sourceDevice = DeviceManager.getInstance().getDeviceById(state.sourceDevice);
                MediaDevice targetDevice = DeviceManager.getInstance().getDeviceById(state.targetDevice);

                // Keyed by device id, so a device shared by several transfers is listed once; a
                // null value means the device is not yet known and is looked up again in run().
                map.put(state.sourceDevice, sourceDevice);
                map.put(state.targetDevice, targetDevice);
            }

            // get the entry set so that we can try to reacquire device objects
            stateEntries = map.entrySet();

            // starts the thread that will do all of the work
            Thread t = new Thread(this, "TransferRestoration");
            // Runs on its own thread because run() polls with sleeps for up to about 5 seconds.
            t.start();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Runnable Implementation
    // --------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        long startTime = SystemClock.elapsedRealtime();
        boolean devicesReady = false;

        // Polls every 500 ms until every device is ready or 5000 ms have passed; either way,
        // reattachItems() runs afterwards.
        while (!devicesReady)
        {
            devicesReady = true;

            for (Map.Entry<String, MediaDevice> entry : stateEntries)
            {
                MediaDevice device = entry.getValue();

                if (device == null)
                {
                    device = DeviceManager.getInstance().getDeviceById(entry.getKey());

                    // A device that was found is kept in the entry, which writes through to the
                    // map, so it is not looked up again.
                    entry.setValue(device);
                }

                // every device has to be known and in state 3
                devicesReady = (device != null) && (device.getState2() == 3) && devicesReady;
            }

            // once the devices are ready or more than five seconds have passed since the thread started
            if (devicesReady || SystemClock.elapsedRealtime() - startTime > 5000)
            {
                // show an interruption message describing the number of resumable items
                int autoBackupCount = 0;
                int exportCount = 0;
                int importCount = 0;
                int shareCount = 0;
                int syncCount = 0;
                int totalCount = 0;

                for (TransferState state : transfers)
                {
                    int purpose = state.purpose;

                    // The checks are ordered, so a record with several bits set counts only in the
                    // first matching group, but always in totalCount.
                    if ((purpose & 0x81) != 0)
                    {
                        ++autoBackupCount;
                    }
                    else if ((purpose & 2) != 0)
                    {
                        ++exportCount;
                    }
                    else if ((purpose & 4) != 0)
                    {
                        ++importCount;
                    }
                    else if ((purpose & 0x128) != 0)
                    {
                        ++shareCount;
                    }
                    else if ((purpose & 0x10) != 0)
                    {
                        ++syncCount;
                    }

                    ++totalCount;
                }

                // get the resume message from the TransferManager (based on the locale)
                TransferManager transferManager = TransferManager.getInstance();
                String message = transferManager.buildResumeMessage(autoBackupCount, exportCount, importCount, shareCount, syncCount, totalCount);

                // Reached only after the 5-second limit, so the message also says the app is
                // waiting for a connection.
                if (!devicesReady)
                {
                    Resources resources = App.getInstance().getResources();
                    String mustConnectMessage = resources.getString(R.string.transfermanager_waiting_for_connection);
                    message += ("\n" + mustConnectMessage);
                }

                InterruptionNotifier in = InterruptionNotifier.getInstance();
                in.showMessage(message);

                // break out and continue running the remaining logic below
                break;
            }

            // pause for 500ms
            try
            {
                // An interrupt does not end the wait; only readiness or the time limit does.
                Thread.sleep(500);
            }
            catch (InterruptedException ex)
            {
            }
        }

        // create and re-attach MediaItems to TransferTasks using the transfer state
        reattachItems();
    }

    // --------------------------------------------------------------------------------------------
    // Data Members
    // --------------------------------------------------------------------------------------------

    /** A globally unique identifier. */
    protected String guid;

    /** The list of transfer state nodes. */
    protected ArrayList<TransferState> transfers = new ArrayList<TransferState>();

    protected Set<Map.Entry<String, MediaDevice>> stateEntries;
}
