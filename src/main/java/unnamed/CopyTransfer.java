/*
 * Copies a media item between two devices by pairing a download sub-transfer (source) with an
 * upload sub-transfer (destination) that share one MemoryBuffer, so bytes pass through memory.
 * startTransfer builds both through createSubTransfers, attaches the buffer to each and starts the
 * destination. From then on this object is the callback for both, and an integer substate advances
 * as notifyProgress, onTransferStarted and the failure callbacks arrive: init, chunk upload (3),
 * drain (2), commit (6, 7), done (10). Network and offset errors go through restartFrom, which
 * rebuilds the buffer at an offset and restreams from there; the four progress and error callbacks
 * do nothing once the task is finished or paused.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;

public class CopyTransfer extends TransferTask implements TransferListener
{
    /**
     * Shared by source and destination; restartFrom replaces it, so any holder of the old buffer
     * stops being used.
     */
    private MemoryBuffer chunkBuffer;
    /**
     * Upper bound that chunk sizes are clamped to; set from the item's file size in
     * createSubTransfers and refreshed from the source's total in onTransferCompleted.
     */
    private long totalLength;
    private AbstractDownloadTask source;
    private BaseUploadTransfer destination;
    private UploadTask request;
    /**
     * Set when the source reports a state change while chunks are uploading (substate 3).
     */
    private boolean sourceFinished = false;
    /**
     * True only for a PCDownloadTransfer source; makes substate 1 move to 4, so the first chunk
     * waits until the source reports back.
     */
    private boolean usesMp4Source = false;
    /**
     * Picks MemoryChunkUploadTask over MemoryUploadTask in sendChunk; set for file and cloud
     * sources.
     */
    private boolean chunkedUpload = false;

    public CopyTransfer() {
        super();
        initState();
    }

    public CopyTransfer(MediaDevice device, MediaItem item) {
        super(device, item);
        initState();
    }

    /**
     * Marks the current download task completed, which matters because notifyFailure skips
     * callbacks whose task is completed. The new buffer must be attached to both sides before
     * startStreaming, so the source writes into the buffer the next upload reads from.
     */
    private void restartFrom(long position) {
        source.task.markCompleted();
        sizeBytes = position;
        chunkBuffer = new MemoryBuffer();
        chunkBuffer.openWrite(position);

        destination.setSession(chunkBuffer);
        source.setSession(chunkBuffer);
        source.startStreaming(position);

        sendChunk();
    }

    /**
     * Shared by both constructors.
     */
    private void initState() {
        sourceKind = 3;
        setFlags(4);
    }

    /**
     * Posts the bytes at offset sizeBytes to the destination's chunk URL. Because
     * setListener(this) is called, the reply arrives in onTransferStarted or onTransferError,
     * which decide on the next chunk or a rewind.
     */
    private void sendChunk() {
        URL chunkUrl = destination.buildChunkUrl(sizeBytes);
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/octet-stream");
        // Example: totalLength 5,000,000, sizeBytes 4,500,000 and chunkSize 1,000,000 give a last
        // chunk of 500,000 bytes.
        int lastChunk = computeChunkSize();

        if (chunkedUpload) {
            AppLog.debug("RP-Transfer", "uploading chunk sized " + lastChunk);
            request = new MemoryChunkUploadTask(chunkUrl, chunkBuffer, lastChunk, headerMap, sizeBytes);
        }
        else {
            request = new MemoryUploadTask(chunkBuffer, lastChunk, sizeBytes);
            request.setRequestHeaders(headerMap);
            request.setBackupRequest(chunkUrl);
            ((MemoryUploadTask) request).setMemory(chunkBuffer);
            ((MemoryUploadTask) request).setUploadSize(lastChunk);
        }

        request.setListener(this);
        request.setTransferItem(this);
        request.setWriter(destination.getOptions());
        request.setUrl("POST");
        request.submit();
        substate = 3;
    }
    
    /**
     * The min is taken in long before the cast, so the int cast holds as long as chunkSize fits;
     * the final chunk shrinks to the bytes left.
     */
    private int computeChunkSize() {
        updateChunkSize();
        return (int) Math.min(chunkSize, totalLength - sizeBytes);
    }

    @Override
    public void onTransferStarted(BaseTransfer transfer) {
        // Reacts only in substate 3. A non-empty buffer means more data to send, starting from the
        // offset the server reports; an empty one is reset for reading, the source is asked for
        // more with enqueueNext, and substate 2 lets notifyProgress decide on the commit.
        if (!(isFinished() || isPaused())) {
            switch (substate) {
                case 3:
                    if (!chunkBuffer.isEmpty()) {
                        ServerResponse r = new ServerResponse(request.getFileName());
                        // The server's reply, not the local count, decides where the next chunk
                        // starts.
                        sizeBytes = r.getOffset();
                        sendChunk();
                    }
                    else {
                        chunkBuffer.reset();
                        chunkBuffer.openRead();
                        source.enqueueNext();
                        substate = 2;
                    }
                    break;
            }
        }
    }

    /**
     * IOException waits 250 ms and rewinds to sizeBytes. HTTP 400 or 429 during upload waits
     * getTimeoutMs, then restarts from the offset in the reply. 406 shows the unsupported error.
     * Everything else, including 400 or 429 with no offset or outside substate 3, fails with
     * reason 8.
     */
    @Override
    public void onTransferError(BaseTransfer transfer, Exception e)
    {
        if (!(isFinished() || isPaused())) {
            if (e != null) {
                AppLog.debug("RP-Transfer", "error: " + e.getMessage());
                if (e instanceof IOException ) {
                    try {
                        Thread.sleep(250);
                    }
                    catch (InterruptedException ignored) {}

                    // Checked again after the sleep because a pause or cancel may arrive during
                    // the wait.
                    if (!(isFinished() || isPaused())) {
                        restartFrom(sizeBytes);
                    }
                    return;
                }
            }
            
            int errorCode = transfer.getErrorCode();
            switch (errorCode) {
                case 400:
                case 429:
                    if (substate == 3) {
                        try {
                            if (errorCode == 429) {
                                // notifyProgress has no case 9, so progress events arriving during
                                // the throttle wait are ignored.
                                substate = 9;
                                speedMonitor.setThrottled(true);
                            }
                            Thread.sleep(transfer.getTimeoutMs());
                        }
                        catch (InterruptedException ignored) {}

                        if (errorCode == 429) {
                            substate = 3;
                            speedMonitor.setThrottled(false);
                        }
                        if (!(isFinished() || isPaused())) {
                            ServerResponse r = new ServerResponse(transfer.getFileName());
                            if (r.hasOffset()) {
                                restartFrom(r.getOffset());
                                return;
                            }
                        }
                    }
                    break;
                case 406:
                    // reportInterval holds the HTTP code here.
                    reportInterval = errorCode;
                    showUnsupportedError();
                    return;
            }
            failWithReason(8);
        }
    }

    @Override
    public void notifyProgress(TransferTask source, int state) {
        AppLog.debug("RP-Transfer", "transfer state change for " + source + " to " + state);
        AppLog.debug("RP-Transfer", "current substate = " + substate);

        if (!(isFinished() || isPaused())) {
        	switch (substate) {
        		case 1:
        			// The destination's state 1 means its init reply is ready. A PC source must
        			// report first (case 4); others send the first chunk immediately.
        			if (source == destination && state == 1) {
                        destination.parseUploadResponse();

                        this.source.startTransfer();

                        if (usesMp4Source) {
                            substate = 4;
                        }
        				else {
                            sendChunk();
                            substate = 3;
                        }
        			}
        			break;

        		// Reached after the buffer drained. When finishChunk returns false there is no
        		// extra upload, so the commit goes out at once; otherwise the destination's later
        		// report triggers it.
        		case 2:
        			if (source == this.source) {
                        destination.album = this.source.album;

                        if (chunkBuffer.isEmpty() || !destination.finishChunk()) {
                            destination.sendCommitRequest();
                            substate = 6;
                        }
                    }
                    else if (source == destination) {
                        destination.sendCommitRequest();
                        substate = 6;
                    }
                    break;

                case 3:
                    if (source == this.source) {
                        // The bytes the source wrote become the checkpoint length;
                        // MobileUploadTransfer.initDefaults uses a nonzero checkpointLength as
                        // file_size.
                        sourceFinished = true;
                        destination.setCheckpointLength(chunkBuffer.getWritten());
                    }
                    break;

                case 4:
                    if (source == this.source) {
                        ((PCDownloadTransfer) this.source).init();
                        this.source.startHttpRequest();
                        sendChunk();
                        substate = 3;
                    }
                    break;

        		case 6:
        			if (source == this.source) {
                        // ignore
        			}
        			else if (source == destination) {
                        // For MobileUploadTransfer, markCancelled reports state 7 straight back,
                        // which lands in case 7 below.
                        substate = 7;
                        destination.markCancelled();
        			}
        			break;

        		case 7:
        			if (source == this.source) {
                        // ignore
        			}
        			else if (source == destination) {
                        // Substate 10 makes onTransferCompleted ignore any later completions.
                        substate = 10;
                        destination.parseHashResponse();
                        destination.handleIdResponse();

                        savedItem = destination.getSavedItem();
                        logItem("InMemory New", savedItem);

                        TransferManager.getInstance().removeTransfer(this);
                        setState(4);
        			}
        			break;
        			
        		case 8:
        			if (source == destination) {
        				ServerResponse r = new ServerResponse(destination.requestTask.getFileName());
        				
        				// A matching offset needs no action; a different one rewinds; no offset at
        				// all fails.
        				if (r.hasOffset()) {
        					long newOffset = r.getOffset();
        					if (newOffset != sizeBytes) {
        						AppLog.debug("RP-Transfer", "need to rewind to " + newOffset);
        						restartFrom(newOffset);
        					}
        				}
        				else {
        					failWithReason(8);
        				}
        			}
        			break;
    			
    			default:
    				break;
        	}
        }
    }

    @Override
    public void notifyFailure(TransferTask source, Exception e, BaseTransfer task)
    {
        // Failures from completed tasks are ignored, including the download that restartFrom marks
        // completed.
        if (!(isFinished() || isPaused() || task.isCompleted() || task.isPaused())) {
            if (e != null) {
                AppLog.debug("RP-Transfer", "InMemory error: " + e);
                if (e instanceof ConnectException) {
                    failWithReason(8);
                    return;
                }

                // ConnectException is itself a SocketException, so it has to be tested first to
                // fail instead of retrying.
                if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException
                        || e instanceof SocketException) {
                    try {
                        Thread.sleep(250);
                    }
                    catch (InterruptedException ignored) {}

                    if (substate == 3) {
                        restartFrom(sizeBytes);
                    } else {
                        failWithReason(8);
                    }
                    return;
                }
            }

            // Upload codes come from the destination's reportInterval. 470 or 415 fails with
            // reason 7. 400 during commit on a mobile destination retries the commit. 400 during
            // upload rewinds when the server offset differs and otherwise returns without failing.
            // 406 shows the unsupported error.
            if (source instanceof BaseUploadTransfer) {
                reportInterval = ((BaseUploadTransfer) source).reportInterval;

                if (reportInterval == 470
                        || reportInterval == 415) {
                    failWithReason(7);
                    return;
                }
                else if (reportInterval == 400) {
                    if (substate == 6 && source instanceof MobileUploadTransfer) {
                        ((MobileUploadTransfer) source).retryCommit();
                        return;
                    }
                    if (substate == 3) {
                        ServerResponse r = new ServerResponse(task.getFileName());
                        if (r.hasOffset()) {
                            long newOffset = r.getOffset();
                            if (newOffset != sizeBytes) {
                                restartFrom(newOffset);
                                return;
                            }
                        }
                        return;
                    }
                }
                else if (reportInterval == 406) {
                    showUnsupportedError();
                    return;
                }
            }

            failWithReason(8);
        }
    }
    
    @Override
    public void onExtraData(String key, URL baseUrl,
    		HashMap<String, String> headers) {
        destination.onExtraData(key, baseUrl, headers);
    }

    @Override
    public void cancelWithReason(int errorCode)
    {
        if (source != null) {
            source.cancel();
        }
        if (destination != null) {
            destination.cancelWithReason(errorCode);
        }
        super.cancelWithReason(errorCode);
    }
    
    @Override
    public void onTransferCompleted(BaseTransfer task) {
    	switch (substate) {
    		case 2:
    			progressFraction = 1.0f;
    			notifyProgress();
    			break;
    			
    		case 6:
    		case 10:
    			break;
    			
    		default:
		        bytesTransferred = sizeBytes + task.getStartBytes();
		        if (source != null) {
		        	totalLength = source.getTotalBytes();
		        }
		        
		        progressFraction = totalLength > 0L
		        		? bytesTransferred / (float) totalLength : 0.0f;
		        progressFraction = Math.min(progressFraction, 0.99f);
		        break;
    	}
    }

    protected void createSubTransfers()
    {
        int type;
        MediaDevice device = DeviceManager.getInstance().getDeviceById(itemId);

        if (device != null) {
            type = device.getType();
            MediaItem item;
            // A downloadable item is cast to VirtualMediaItem and resolved by itemId before being
            // handed to both sub-transfers.
            if (mediaItem.isDownloadable()) {
                item = ((VirtualMediaItem) mediaItem).findItemById(itemId);
            }
            else {
                item = mediaItem;
            }

            if ((targetFlags & 4) != 0) {
                source = new PCDownloadTransfer(null, item);
                usesMp4Source = true;
            }
            else if ((type & 0x10) != 0) {
                source = new FileDownloadTransfer(null, item);
                chunkedUpload = true;
            }
            else {
                source = new CloudDownloadTask(null, item);
                // downloadMode is changed only for the cloud source and is passed to the PC and
                // mobile upload constructors.
                this.downloadMode = HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4;
                chunkedUpload = true;
            }

            MediaDevice targetDevice = DeviceManager.getInstance().getDeviceById(sourceId);
            if ((sourceFlags & 4) != 0) {
                this.destination = new PCUploadTransfer(targetDevice, item, this.downloadMode);
            }
            else if ((sourceFlags & 0x10) != 0) {
                this.destination = new MobileUploadTransfer(targetDevice, item, this.downloadMode);
            }
            else {
                this.destination = new CloudUploadTransfer(targetDevice, item);
            }

            this.destination.setCallback(this);
            this.source.setCallback(this);
            // Taken from mediaItem, not the resolved item.
            totalLength = mediaItem.getFileSize();

            logItem("Source", mediaItem);
        }
    }

    @Override
    public void failWithReason(int errorCode) {
    	if (source != null) {
    		source.cancel();
    	}
    	if (destination != null) {
    		destination.failWithReason(errorCode);
    	}
    	
    	super.failWithReason(errorCode);
    }

    @Override
    public String getStatusDetail() {
        return destination != null ? destination.getStatusDetail() : null;
    }

    @Override
    public void startTransfer() {
        // Order matters: the buffer is attached before the destination starts, and substate 1
        // waits for its init reply.
        super.startTransfer();

        createSubTransfers();
        if (source == null || destination == null) {
            failWithReason(8);
            return;
        }
        updateChunkSize();

        chunkBuffer = new MemoryBuffer();
        destination.setSession(chunkBuffer);
        source.setSession(chunkBuffer);

        AppLog.warning("RP-Transfer", "Copying from " + targetInfo.getShortIdentifier() + " (" + targetInfo.getName()
                + ") to " + sourceInfo.getShortIdentifier() + " (" + sourceInfo.getName() + ")");
        destination.startTransfer();
        substate = 1;
    }

    @Override
    public void continueTransfer() {
        // Resumes by rebuilding everything through startTransfer, with new sub-transfers and a new
        // buffer.
        super.continueTransfer();
        startTransfer();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void reset() {
        // Sets the destination's byte range to 0 through 0 when both objects exist.
        if (destination != null) {
            ByteRangeSource source = destination.getOptions();
            if (source != null) {
                source.setRange(0L, 0L);
            }
        }
    }

    @Override
    public void continueOrWait() {
        // Mid-upload it rewinds to the last offset; in any other state it starts over.
        super.continueOrWait();

        if (substate == 3) {
            restartFrom(sizeBytes);
        } else {
            startTransfer();
        }
    }

    @Override
    public int getKind() {
        long bytesLeft = totalLength - bytesTransferred;
	    int speed = Math.round(speedMonitor.getLongTermRate());

        return speed > 0 ? (int) ((bytesLeft + speed - 1) / speed) : 86400;
    }

    @Override
    public void cancel() {
        if (source != null) {
            source.cancel();
        }
        if (destination != null) {
            destination.cancel();
        }
	    super.cancel();
    }
}
