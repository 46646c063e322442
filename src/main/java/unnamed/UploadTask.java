/*
 * Base for uploads that register with UploadManager when built. onStart gives each started upload
 * a numbered log tag and passes the request details to transferItem; writeChunk forwards received
 * bytes past the writer's current size; markCompleted removes the task from the registry, and
 * logTiming queues it again through submit. isReadyToUpload gates an upload on the network, a
 * transfer item and the source device's state.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import java.util.HashMap;

public abstract class UploadTask extends BaseTransfer {

    /**
     * Shared by all uploads and incremented under the class lock in onStart, giving tags UL0, UL1
     * and so on.
     */
    protected static int idCounter = 0;

    protected UploadManager transferRegistry;
    protected ByteRangeSource writer;

    protected UploadTask() {
        super();
        this.transferRegistry = UploadManager.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        synchronized (UploadTask.class) {
            this.logTag = "UL" + idCounter++;
        }

        if (transferItem != null) {
            transferItem.onExtraData(url, backupRequest, requestHeaders);
        }
    }

    public void setWriter(ByteRangeSource writer) {
        this.writer = writer;
    }

    @Override
    public void setRequestHeaders(HashMap<String, String> headers) {
        this.requestHeaders = headers;
    }

    /**
     * Only bytes beyond what the writer already holds are written. When its size equals
     * receivedBytes the whole chunk goes; otherwise, for size 1000, receivedBytes 900 and a
     * 300-byte chunk, rangeStart is 100 and the last 200 bytes go. A chunk ending at or before the
     * size writes nothing.
     */
    protected void writeChunk(byte chunkData[], int resOffset, int resChunkSize, long receivedBytes) {
        long fileSize;
        if (writer != null) {
            fileSize = writer.getSize();
            if(fileSize == receivedBytes) {
                writer.writeChunkRange(chunkData, resOffset, resChunkSize);
            } else {
                if ((resChunkSize + receivedBytes) > fileSize) {
                    if((resChunkSize + receivedBytes) > fileSize) {
                        int rangeStart = (int) (fileSize - receivedBytes);
                        writer.writeChunkRange(chunkData, resOffset + rangeStart, resChunkSize - rangeStart);
                    }
                }
            }
        }
    }


    protected void writeChunk(byte chunkData[], int resChunkSize, long receivedBytes) {
        writeChunk(chunkData, 0, resChunkSize, receivedBytes);
    }

    @Override
    public void markCompleted() {
        super.markCompleted();
        transferRegistry.forgetTask(this);
    }

    @Override
    public void logTiming() {
        super.logTiming();
        AppLog.debug("RP-Transfer", "restarting " + this);
        submit();
    }

    public void submit() {
        transferRegistry.enqueue(this);
    }

    public boolean isReadyToUpload() {
        if (!NetworkMonitor2.getInstance().isNetworkAvailable() || transferItem == null) {
            AppLog.verbose("RP-Transfer", "upload waiting for network");
            return false;
        }

        // While the manager is suspended the source device's state is not checked.
        if (TransferManager.getInstance().isSuspended()) {
            return true;
        }

        String sourceId = transferItem.getSourceId();
        MediaDevice cloudItem = DeviceManager.getInstance().getDeviceById(sourceId);
        if (cloudItem == null || cloudItem.getState2() != 3) {
            AppLog.verbose("RP-Transfer", "upload waiting for cloud");
            return false;
        }

        return true;
    }

    @Override
    public void run() {}
}
