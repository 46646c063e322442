/*
 * Upload destination that talks to a device's /media_files endpoints: an init request, chunk posts
 * to buildChunkUrl with offset and upload_id, an optional image upload, then a commit. substate
 * records the outstanding request: 1 init, 2 image, 3 chunk, 6 commit, 8 offset query. When a
 * callback is set, as CopyTransfer does, onTransferStarted and onTransferError only forward to it.
 * Otherwise this class sequences itself, using the counters retriesLeft and imageRetries.
 * initDefaults builds the JSON body for init and commit.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.IMP.transfermanager.transfer.UrlBuilder;
import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileUploadTransfer extends PCUploadTransfer {
    public MobileUploadTransfer() {
        super();
    }

    public MobileUploadTransfer(MediaDevice sourceInfo, MediaItem item) {
        super(sourceInfo, item);
    }

    public MobileUploadTransfer(MediaDevice sourceInfo, MediaItem item, HttpClientBase.RequestType downloadMode) {
        super(sourceInfo, item, downloadMode);
    }

    @Override
    protected void sendInitRequest() {
        UrlBuilder urlBuilder = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        urlBuilder.appendRaw("/media_files/init");
        urlBuilder.addBooleanParam("chunked", true);
        urlBuilder.addBooleanParam("multiple", true);

        URL mobileUrl = urlBuilder.build();
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        // mediaPath must be set before initDefaults, whose file_name field reads it.
        mediaPath = buildFileName(downloadMode);
        
        byte[] bufferData = initDefaults().getBytes();
        pollTask = new DataUploadTask(mobileUrl, bufferData, bufferData.length, headerMap);

        AppLog.debug("RP-Transfer", "RP_ANDROID_HTTP: httpRequest m_source.getAssetURL() " + mediaItem.getAssetUrl().toString());
        pollTask.setRequest(mediaItem.getAssetUrl());
        pollTask.setTransferItem(parent);
        pollTask.setListener(this);
        pollTask.setUrl("POST");
        pollTask.submit();
        substate = 1;
    }

    @Override
    protected boolean finishChunk() {
        boolean result = false;
        speedMonitor.reset();
        boolean hasImage;

        if (!hasSession()) {
            synchronized (imageLock) {
                hasImage = album != null && imageBytes != null;
            }
        }
        else {
            hasImage = getSession() != null;
        }

        // If we have no image bytes, skip the upload
        if (!hasImage) {
            AppLog.verbose("RP-Transfer", "MobileUpload skipping image upload");
        }
        else {
            UrlBuilder poller = new UrlBuilder(sourceInfo.getFriendlyNameValue());
            poller.appendRaw("/media_files/images");
            poller.addStringParam("name", "video.jpg");
            poller.addStringParam("upload_id", uploadId);

            URL imageUrl = poller.build();
            HashMap<String, String> headerMap = new HashMap<>();
            headerMap.put("Content-Type", "application/octet-stream");

            if (!hasSession()) {
                pollTask = new DataUploadTask(imageUrl, imageBytes, imageBytes.length, headerMap);
            } else {
                pollTask = new MemoryUploadTask();
                pollTask.setBackupRequest(imageUrl);
                pollTask.setRequestHeaders(headerMap);
                ((MemoryUploadTask) pollTask).setMemory(getSession());
                ((MemoryUploadTask) pollTask).setUploadSize(session.getWritten());
            }

            pollTask.setListener(this);
            pollTask.setTransferItem(parent);
            pollTask.setUrl("POST");
            pollTask.submit();
            substate = 2;
            result = true;
        }
        return result;
    }

    @Override
    protected void markCancelled() {
	    // Reports state 7 to the callback right away, so CopyTransfer, already in substate 7,
	    // finishes within this call.
	    substate = 7;

	    if (callback != null) {
		    callback.notifyProgress(this, 7);
	    }
    }

    @Override
	protected void sendCommitRequest()
    {
        UrlBuilder urlBuilder = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        urlBuilder.appendRaw("/media_files/commit");
        urlBuilder.addStringParam("upload_id", uploadId);

        URL commitUrl = urlBuilder.build();
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        String commitData = initDefaults();
        AppLog.debug("RP-Transfer", "commit: " + commitData);
        byte[] bufferData = commitData.getBytes();

        pollTask = new DataUploadTask(commitUrl, bufferData, bufferData.length, headerMap);
        pollTask.setListener(this);
        pollTask.setTransferItem(parent);
        pollTask.setUrl("POST");
        pollTask.submit();
        substate = 6;
    }

    @Override
    protected URL buildChunkUrl(long offset) {
        UrlBuilder builder = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        builder.appendRaw("/media_files");
        builder.addLongParam("offset", offset);
        builder.addStringParam("upload_id", uploadId);

        return builder.build();
    }

    @Override
    public void onTransferStarted(BaseTransfer task)
    {
        // With a callback, the current substate is passed as the state, so the callback sees which
        // request completed.
        if (callback != null) {
            callback.notifyProgress(this, substate);
        }
        else if (!(isFinished() || isPaused())) {
            switch (substate) {
                case 1:
                    parseUploadResponse();
                    loadImage();
                    break;

                case 2:
                    // After the image upload succeeds, one commit retry is allowed on a 400 reply.
                    imageRetries = 1;
                    sendCommitRequest();
                    break;

                case 3:
                    ServerResponse r = new ServerResponse(pollTask.getFileName());
                    // The server's offset becomes the confirmed offset. A chunk size of zero or
                    // less means nothing remains, so the image upload or commit follows with two
                    // retries.
                    uploadOffset = r.getOffset();
                    retriesLeft = 2;
                    sizeBytes = uploadOffset;

                    if (getChunkSize() <= 0) {
                        imageRetries = 2;

                        if (!finishChunk()) {
                            sendCommitRequest();
                        }
                    }
                    break;

                case 6:
                    parseHashResponse();
                    handleIdResponse();
                    break;

                case 8:
                    uploadOffset = new ServerResponse(requestTask.getFileName()).getOffset();
                    AppLog.debug("RP-Transfer", "synchronized offset = " + uploadOffset);

                    if (uploadOffset == -1) {
                        // An offset of -1 means the reply had none. Post-decrement gives two more
                        // queries from retriesLeft 2, 250 ms apart; after that it fails with
                        // reason 3.
                        if (retriesLeft-- > 0) {
                            // put some space between retries
                            try {
                                Thread.sleep(250);
                            }
                            catch (InterruptedException ignored) {}

                            startStatusQuery();
                        }
                        else {
                            failWithReason(3);
                        }
                        return;
                    }

                    sizeBytes = uploadOffset;
                    // put some space between retries
                    if (requestTask.getElapsedTime() < 250L) {
                        try {
                            Thread.sleep(250);
                        }
                        catch (InterruptedException ignored) {}
                    }

                    if (!isPaused()) {
                        if (getChunkSize() <= 0) {
                            imageRetries = 2;

                            if (!finishChunk()) {
                                sendCommitRequest();
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onTransferError(BaseTransfer transfer, Exception e)
    {
        // Stored before forwarding, because CopyTransfer.notifyFailure reads reportInterval from
        // this object.
        reportInterval = transfer.getErrorCode();
        if (callback != null) {
            callback.notifyFailure(this, e, transfer);
        }
        else if (!(isFinished() || isPaused())) {
            if (e != null) {
                AppLog.debug("RP-Transfer", "error: " + e.getMessage());

                if (e instanceof IOException) {
                	// A refused connection restarts from init after one second. Other I/O errors
                	// roll sizeBytes back to the last server-confirmed offset, wait, log timing
                	// and send no new request.
                	if (e instanceof ConnectException) {
                		try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ignored) {}

                        substate = 1;
                        continueTransfer();
                        return;
                	}
                    sizeBytes = uploadOffset;
                    
                    try {
                        Thread.sleep(250);
                    }
                    catch (InterruptedException ignored) {}

                    transfer.logTiming();
                    return;
                }
            }

            int errorCode = transfer.getErrorCode();
            switch (substate) {
                case 1:
                case 7:
                    failWithReason(5);
                    break;

                case 2:
                    // Image upload retries wait five seconds each. Once imageRetries reaches zero,
                    // the image is skipped and the commit goes ahead.
                    if (imageRetries > 0) {
                        --imageRetries;

                        try {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException ignored) {}

                        finishChunk();
                    }
                    else {
                        AppLog.error("RP-Transfer", "Retry count exceeded on image upload");
                        sendCommitRequest();
                    }
                    break;

                case 3:
                case 8:
                    // A 400 or 401 waits the transfer's timeout and then queries the offset, whose
                    // reply lands in case 8. Without retries left it fails with reason 8.
                    if ((errorCode == 400 || errorCode == 401)
                    		&& retriesLeft > 0) {
                        --retriesLeft;

                        try {
                            Thread.sleep(transfer.getTimeoutMs());
                        }
                        catch (InterruptedException ignored) {}

                        startStatusQuery();
                    }
                    else {
                        reportInterval = errorCode;
                        failWithReason(8);
                    }
                    break;

                case 6:
                    // The commit retry shares the imageRetries counter, which is set to 1 or 2
                    // before the commit is sent.
                    if (reportInterval == 400 && imageRetries > 0) {
                        --imageRetries;
                        retryCommit();
                    }
                    else {
                        failWithReason(5);
                    }
                    break;

                 default:
                     break;
            }
        }
    }

    protected String initDefaults()
    {
        JSONObject json = new JSONObject();

        try {
            json.put("file_name", mediaPath);
            json.put("title", mediaItem.getTitle());

            long fileSize;
            // A nonzero checkpointLength, set from bytes actually buffered, takes priority over
            // the item's recorded size.
            if (checkpointLength != 0) {
                fileSize = checkpointLength;
            }
            else {
                fileSize = mediaItem.getFileSize();
            }

            json.put("file_size", fileSize);
            // The duration is multiplied by 1000 and truncated: 12.5 gives 12500.
            json.put("duration", (long) (mediaItem.getPlaybackDuration() * 1000.0));
            json.put("video_format", MediaFormats.getVideoCodecName(mediaItem.getVideoCodecs()));
            json.put("audio_format", MediaFormats.getAudioCodecName(mediaItem.getAudioCodecs()));
            json.put("media_type", "video");
            json.put("resume_offset", 0);
            json.put("file_format", MediaFormats.getContainerExtension(mediaItem.getContainerFileType()));
            json.put("mime_type", MediaFormats.getMimeForContainer(mediaItem.getContainerFileType()));

            String originalSource = mediaItem.getAssetSource();
            if (originalSource != null) {
                json.put("source", originalSource);
            }

            String mediaTypeKey = mediaItem.getGlobalPersistentId();
            if (mediaTypeKey != null) {
                // source_id is added only when GpidHelper finds no matching id for this size.
                if (!GpidHelper.hasMatchingGpidForId(mediaItem, fileSize)) {
                    json.put("source_id", mediaTypeKey);
                }
            }

            addHashInfo(json);
        }
        catch (JSONException ignored) {}

        return json.toString();
    }

    /**
     * Same request as sendCommitRequest except that Content-Type has no charset; stays in substate 6.
     */
    protected void retryCommit()
    {
        UrlBuilder poller = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        poller.appendRaw("/media_files/commit");
        poller.addStringParam("upload_id", uploadId);

        URL commitUrl = poller.build();
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        String commitData = initDefaults();
        AppLog.debug("RP-Transfer", "commit: " + commitData);
        byte[] bufferData = commitData.getBytes();

        pollTask = new DataUploadTask(commitUrl, bufferData, bufferData.length, headerMap);
        pollTask.setListener(this);
        pollTask.setTransferItem(parent);
        pollTask.setUrl("POST");
        pollTask.submit();
        substate = 6;
    }
}
