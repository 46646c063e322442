/*
 * Uploads a media item to a PC in chunks, then an optional cover image, a commit, and a lookup
 * that adds the result to the library. sendInitRequest posts JSON metadata (substate 1), and on
 * success loadImage opens the source file and startChunkUpload sends one chunk after another
 * (substate 3). Each chunk reply carries the next server offset, and status queries (substate 8)
 * resynchronise when an offset is missing or a socket fails. When no chunk is left, finishChunk
 * may post image bytes (substate 2), sendCommitRequest posts the commit JSON (substate 6), and
 * markCancelled queries recently active items (substate 7) so findMediaFileId and handleIdResponse
 * can pick the file id. retriesLeft and imageRetries bound the retries, and a set callback takes
 * over all completion and error handling.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.IMP.transfermanager.transfer.UrlBuilder;
import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PC upload transfer task.
 */
public class PCUploadTransfer extends BaseUploadTransfer
{
    /**
     * File id of the uploaded item: set from the commit reply by parseHashResponse, possibly
     * replaced by findMediaFileId, and read by handleIdResponse, which falls back to uploadId when
     * it is null.
     */
    private String mediaFileId;




    /**
     * Public constructor.
     */
    public PCUploadTransfer()
    {
        init();
    }


    /**
     * Creates an instance of {@link PCUploadTransfer}.
     * @param device    the upload destination PC.
     * @param mItem        the media item to upload.
     */
    public PCUploadTransfer(MediaDevice device, MediaItem mItem)
    {
        super(device, mItem);
        init();
    }


    /**
     * Creates an {@link PCUploadTransfer} task.
     * @param target    the upload destination.
     * @param source    the media item to upload.
     * @param mode      the upload mode.
     */
    public PCUploadTransfer(MediaDevice target, MediaItem source, HttpClientBase.RequestType mode)
    {
        super(target, source);
        AppLog.debug("RP-Transfer", "UploadTransfer ++ source " + source.getFileName());
        downloadMode = mode;
        init();
        AppLog.debug("RP-Transfer", "UploadTransfer --");
    }


    /**
     * Performs common (constructor) initialization.
     */
    private void init()
    {
        sourceKind = 2;
        substate = 1;
        // Seven-slot argument array reused by onExtraData for header signing.
        chunkStatus = new String[7];
    }


    /**
     * Parses the response to a file list request to extract the file ID.
     */
    private void findMediaFileId()
    {
        // The reply body of the active-items query is read from requestTask.
        String response = requestTask.getFileName();

        // A parse failure or no matching name keeps the id from the commit response, and complete
        // uses uploadId when that is null too.
        String commitId = mediaFileId;
        mediaFileId = null;

        try
        {
            extras = new JSONObject(response);
            // The loop runs to total rather than to the array length, so a total larger than the
            // number of results ends in a JSONException and is handled like any parse failure.
            int count = extras.getInt("total");

            if (count > 0)
            {
                JSONArray results = extras.getJSONArray("results");

                for (int i = 0; i < count; i++)
                {
                    JSONObject entry = results.getJSONObject(i);
                    String id = entry.getString("id");
                    String name = entry.getString("file_name");

                    // The first entry whose file_name equals the local file name is used; names
                    // are compared exactly, case included.
                    if (mediaItem.getFileName().equals(name))
                    {
                        mediaFileId = id;
                        break;
                    }
                }
            }
        }
        catch (JSONException je)
        {
            extras = null;
        }

        if (mediaFileId == null)
        {
            mediaFileId = commitId;
        }
    }


    /**
     * Parses a JSON-formatted error message.
     * @param data    the encoded error message.
     * @return the desired message, or <code>null</code> on failure.
     */
    private String parseErrorMessage(String data)
    {
        String message = null;

        try
        {
            JSONObject json = new JSONObject(data);
            // A reply that is not JSON or has no string error field yields null.
            message = json.getString("error");
        }
        catch (JSONException e)
        {
            // ignore
        }

        return message;
    }


    /**
     * Builds the JSON-formatted metadata to send with the upload.
     * @return the desired string.
     */
    protected String buildMetadataJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            // mediaPath must already be built; sendInitRequest builds it just before calling this
            // method.
            json.put("file_name", mediaPath);
            json.put("file_size", mediaItem.getFileSize());
            json.put("title", mediaItem.getTitle());

            String source = mediaItem.getAssetSource();
            if (source != null)
            {
                json.put("source", source);
            }

            String sourceId = mediaItem.getSourceId();
            // source_id is sent only when GpidHelper finds no matching gpid for the item.
            if ((sourceId != null) && !GpidHelper.hasMatchingGpid(mediaItem))
            {
                json.put("source_id", sourceId);
            }
        }
        catch (JSONException je)
        {
        }

        // A JSONException stops filling the object, and any keys already added are still returned.
        return json.toString();
    }


    @Override
    protected void handleIdResponse()
    {
        // Prefers the id found after the commit; uploadId is the fallback.
        String id = (mediaFileId != null) ? mediaFileId : uploadId;
        AppLog.debug("RP-Transfer", "setting pid to " + id);
        MediaItem mItem = createLibraryItem(id);

        if (mItem.getTitle() == null)
        {
            // A missing title is taken from the file name without its last extension:
            // clip.final.mp4 becomes clip.final, and a name with no dot is used whole.
            String title = mediaItem.getFileName();
            int i = title.lastIndexOf('.');
            if (i != -1)
            {
                title = title.substring(0, i);
            }
            mItem.setTitle(title);
        }

        if (mItem.getSourceId() == null)
        {
            // A null source id is copied from the local item.
            mItem.setSourceId(mediaItem.getSourceId());
        }

        addToLibrary(mItem, null);
    }


    @Override
    protected void sendInitRequest()
    {
        // The init URL sets both chunked and multiple to true; its reply is handled in substate 1
        // of onTransferStarted.
        UrlBuilder qb = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        qb.appendRaw("/media_files/init");
        qb.addBooleanParam("chunked", true);
        qb.addBooleanParam("multiple", true);

        URL initUrl = qb.build();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        // mediaPath is set first because buildMetadataJson writes it as file_name.
        mediaPath = buildFileName(downloadMode);

        String metadata = buildMetadataJson();
        byte[] data = metadata.getBytes();
        pollTask = new DataUploadTask(initUrl, data, data.length, headers);
        AppLog.debug("RP-Transfer", "RP_ANDROID_HTTP: httpRequest m_source.getAssetURL() "
                    + mediaItem.getAssetUrl().toString());
        pollTask.setRequest(mediaItem.getAssetUrl());
        pollTask.setListener(parent);
        pollTask.setTransferItem(this);
        pollTask.setUrl("POST");
        pollTask.submit();

        substate = 1;
    }


    @Override
    protected boolean finishChunk()
    {
        // The base step runs first; this override then decides whether an image upload follows and
        // returns true only when it submitted one.
        super.finishChunk();
        boolean started = false;
        boolean hasImage;

        if (!hasSession())
        {
            // album and imageBytes are read together under imageLock; with a session no image is
            // sent.
            synchronized (imageLock)
            {
                hasImage = (album != null) && (imageBytes != null);
            }
        }
        else
        {
            hasImage = false;
        }

        if (!hasImage)
        {
            AppLog.verbose("RP-Transfer", "PCUpload skipping image upload");
        }
        else
        {
            UrlBuilder qb = new UrlBuilder(sourceInfo.getFriendlyNameValue());
            qb.appendRaw("/media_files/images");
            // The image goes to the images endpoint of the current upload_id under the fixed name
            // video.jpg.
            qb.addStringParam("upload_id", uploadId);
            qb.addStringParam("name", "video.jpg");

            URL url = qb.build();
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/octet-stream");

            if (!hasSession())
            {
                pollTask = new DataUploadTask(url, imageBytes, imageBytes.length, headers);
            }
            else
            {
                pollTask = new MemoryUploadTask();
                pollTask.setBackupRequest(url);
                pollTask.setRequestHeaders(headers);
                ((MemoryUploadTask)pollTask).setMemory(getSession());
                ((MemoryUploadTask)pollTask).setUploadSize(session.getWritten());
            }

            pollTask.setTransferItem(this);
            pollTask.setListener(parent);
            pollTask.setUrl("POST");
            pollTask.submit();

            // Substate 2 routes the image reply to the retry-or-commit check in onTransferStarted.
            substate = 2;
            started = true;
        }

        return started;
    }


    @SuppressWarnings("boxing")
	@Override
    protected void markCancelled()
    {
        // Queries media_info for items active since lastActivityTime through requestTask; the
        // reply lists candidates that findMediaFileId matches by name.
        UrlBuilder qb = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        qb.appendRaw("/media_info/");
        qb.addLongParam("since", lastActivityTime);
        qb.addStringParam("status", "active");

        URL url = qb.build();
        HashMap<String, String> headers = new HashMap<String, String>();
        requestTask = new DataDownloadTask(url, headers);
        requestTask.setListener(parent);
        requestTask.setTransferItem(this);
        requestTask.setUrl("GET");
        requestTask.enqueue();

        // In substate 7 both success and error end in handleIdResponse().
        substate = 7;
    }


    @Override
    protected void sendCommitRequest()
    {
        UrlBuilder qb = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        qb.appendRaw("/media_files/commit");
        // The commit names the upload by its uploadId; the JSON body comes from buildCommitJson.
        qb.addStringParam("upload_id", uploadId);

        URL url = qb.build();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");

        String command = buildCommitJson();
        byte[] data = command.getBytes();
        AppLog.verbose("RP-Transfer", "commit: " + command);

        pollTask = new DataUploadTask(url, data, data.length, headers);
        pollTask.setTransferItem(this);
        pollTask.setListener(parent);
        pollTask.setUrl("POST");
        pollTask.submit();

        // Substate 6 sends the commit reply to parseHashResponse and then on to the item query.
        substate = 6;
    }


    @Override
    protected URL buildChunkUrl(long offset)
    {
        UrlBuilder qb = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        qb.appendRaw("/media_files");
        // For example, offset 1,048,576 addresses the chunk that starts at that byte of the file
        // within the current upload_id.
        qb.addLongParam("offset", offset);
        qb.addStringParam("upload_id", uploadId);

        return qb.build();
    }


    @Override
    public void onTransferStarted(BaseTransfer task)
    {
        if (callback != null)
        {
            callback.notifyProgress(this, substate);
        }
        else if (!isFinished() && !isPaused())
        {
            switch (substate)
            {
                case 1:
                    // parseUploadResponse handles the init reply first, then loadImage opens the
                    // source file and sends the first chunk.
                    parseUploadResponse();
                    loadImage();
                    break;

                case 2:
                    String response = pollTask.getFileName();
                    // Commits when there is no reply, the reply has no error field, or the image
                    // retries are used up; imageRetries is decremented only when an error was
                    // found. Starting at 2, two error replies each cause a retry and the third
                    // commits.
                    if ((response == null) || (parseErrorMessage(response) == null) || (imageRetries-- <= 0))
                    {
                        sendCommitRequest();
                    }
                    else
                    {
                        // the image upload reported an error, so retry it
                        finishChunk();
                    }
                    break;

                case 6:
                    // The commit reply supplies mediaFileId before the pause and the item query.
                    parseHashResponse();
                    // short pause before querying the uploaded item
                    try
                    {
                        Thread.sleep(1000l);
                    }
                    catch (InterruptedException ie)
                    {
                    }

                    markCancelled();
                    break;

                case 3:
                    ServerResponse response2 = new ServerResponse(pollTask.getFileName());
                    // The chunk reply carries the server's next expected offset; an offset of -1
                    // leads to a status query instead, with retriesLeft reset to 2.
                    long offset = response2.getOffset();

                    if (offset == -1)
                    {
                        retriesLeft = 2;
                        startStatusQuery();
                    }
                    else
                    {
                        // The server's offset, not the local count, decides where the next chunk
                        // starts, and progress is set to match it.
                        uploadOffset = offset;
                        sizeBytes = uploadOffset;
                        retriesLeft = 2;

                        // A chunk size of 0 or less means nothing is left to send: imageRetries is
                        // reset to 2 and, if finishChunk starts no image upload, the commit is
                        // sent.
                        if (startChunkUpload() <= 0)
                        {
                            imageRetries = 2;
                            if (!finishChunk())
                            {
                                sendCommitRequest();
                            }
                        }
                    }
                    break;

                case 7:
                    findMediaFileId();
                    handleIdResponse();
                    break;

                case 8:
                    // The status query reply is read from requestTask, not pollTask.
                    ServerResponse response3 = new ServerResponse(requestTask.getFileName());
                    uploadOffset = response3.getOffset();
                    AppLog.debug("RP-Transfer", "synchronized offset = " + uploadOffset);

                    if (uploadOffset == -1)
                    {
                        // Post-decrement: with retriesLeft at 2, two further queries are made
                        // after a -1 reply, each after a 250 ms pause, and a third -1 fails with
                        // reason 3.
                        if (retriesLeft-- > 0)
                        {
                            try
                            {
                                Thread.sleep(250l);
                            }
                            catch (InterruptedException ie)
                            {
                            }

                            startStatusQuery();
                        }
                        else
                        {
                            failWithReason(3);
                        }
                    }
                    else
                    {
                        sizeBytes = uploadOffset;

                        // A status reply that took under 250 ms is followed by a 250 ms pause
                        // before the next chunk.
                        if (requestTask.getElapsedTime() < 250)
                        {
                            try
                            {
                                Thread.sleep(250l);
                            }
                            catch (InterruptedException ie)
                            {
                            }
                        }

                        // If the transfer was paused during the query it stops here, with the
                        // synchronised offset kept in uploadOffset.
                        if (!isPaused())
                        {
                            if (startChunkUpload() <= 0)
                            {
                                imageRetries = 2;
                                if (!finishChunk())
                                {
                                    sendCommitRequest();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }


    @Override
    public void onTransferError(BaseTransfer task, Exception ex)
    {
        if (callback != null)
        {
            callback.notifyFailure(this, ex, task);
        }
        else if (!isFinished() && !isPaused())
        {
            if (ex != null)
            {
                AppLog.debug("RP-Transfer", "error: " + ex.getMessage());

                // SocketException is checked before IOException because it is a subclass; in
                // substates 3 and 8 it gets a status-query retry after the task's timeout, and
                // fails with reason 8 once retriesLeft is 0.
                if (ex instanceof SocketException)
                {
                    if ((substate == 8) || (substate == 3))
                    {
                        // Final chunk load failed, or status query failed.
                        if (retriesLeft > 0)
                        {
                            retriesLeft--;

                            try
                            {
                                Thread.sleep(task.getTimeoutMs());
                            }
                            catch (InterruptedException ie)
                            {
                            }

                            startStatusQuery();
                            return;
                        }

                        failWithReason(8);
                        return;
                    }
                }

                // Any other IOException, including a SocketException outside substates 3 and 8,
                // rolls progress back to uploadOffset, pauses 250 ms and returns without changing
                // the substate.
                if (ex instanceof IOException)
                {
                    sizeBytes = uploadOffset;
                    try
                    {
                        Thread.sleep(250l);
                    }
                    catch (InterruptedException ie)
                    {
                    }

                    task.logTiming();
                    return;
                }
            }

            // A null exception or a non-IO error reaches the substate switch, with the task's
            // error code kept in lastStatusCode.
            lastStatusCode = task.getErrorCode();

            switch (substate)
            {
                case 6:
                    // Commit failed.
                    failWithReason(5);
                    break;

                case 1:
                    // Start command failed.
                    failWithReason(5);
                    break;

                case 2:
                    // Each image failure waits 5 seconds and retries while imageRetries is
                    // positive; after that the upload commits without the image.
                    if (imageRetries > 0)
                    {
                        imageRetries--;
                        try
                        {
                            Thread.sleep(5000l);
                        }
                        catch (InterruptedException ie)
                        {
                        }

                        finishChunk();
                    }
                    else
                    {
                        // just move on if the image refuses to upload
                        AppLog.error("RP-Transfer", "Retry count exceeded on image upload");
                        sendCommitRequest();
                    }
                    break;

                case 3:
                case 8:
                    // Only status 400 or 401 earns another status query here; any other code, or
                    // no retries left, fails with reason 8.
                    if (((lastStatusCode == 400) || (lastStatusCode == 401)) && (retriesLeft > 0))
                    {
                        retriesLeft--;

                        try
                        {
                            Thread.sleep(task.getTimeoutMs());
                        }
                        catch (InterruptedException ie)
                        {
                        }

                        startStatusQuery();
                    }
                    else
                    {
                        failWithReason(8);
                    }
                    break;

                case 7:
                    handleIdResponse();
                    break;
            }
        }
    }


    @Override
    public void onExtraData(String state, URL url, HashMap<String, String> headers)
    {
        if (MiscUtils.isNotEmpty(state) && (url != null) && (headers != null))
        {
            chunkStatus[0] = state;
            chunkStatus[2] = url.getPath();
            chunkStatus[3] = url.getQuery();
            // The array, holding state, path and query in slots 0, 2 and 3, is signed with the
            // destination device's id.
            CloudClient.signDeviceHeaders(chunkStatus, headers, sourceInfo.getDeviceId());
            headers.put("X-RPC-CLIENT-VERSION", CloudClient.getClientVersion());
        }
    }


    @Override
    public void cancelWithReason(int reason)
    {
        super.cancelWithReason(reason);
        if (requestTask != null)
        {
            requestTask.markCompleted();
        }
    }


    /**
     * Builds the JSON-formatted commit command.
     * @return the desired JSON formatted content.
     */
    @SuppressWarnings("boxing")
	protected String buildCommitJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("file_name", mediaPath);
            json.put("title", mediaItem.getTitle());
            // checkpointLength, set from the opened file's length in loadImage, takes precedence;
            // a value of 0 falls back to the item's recorded size.
            long fileSize = (checkpointLength != 0) ? checkpointLength : mediaItem.getFileSize();
            json.put("file_size", fileSize);

            String source = mediaItem.getAssetSource();
            if (source != null)
            {
                json.put("source", source);
            }

            String sourceId = mediaItem.getSourceId();
            // The gpid check here also takes the file size used for the commit.
            if ((sourceId != null) && !GpidHelper.hasMatchingGpidForId(mediaItem, fileSize))
            {
                json.put("source_id", sourceId);
            }

            // Hash details are added last; a JSONException at any earlier point returns only the
            // keys already set.
            addHashInfo(json);
        }
        catch (JSONException je)
        {
        }

        return json.toString();
    }


    protected void loadImage()
    {
        // Opens the source file for chunk reads and sends the first chunk; a missing file or a
        // failed seek fails with reason 8.
        String path = mediaItem.getAssetUrl().getPath();
        File sourceFile = new File(path);
        try
        {
            fileAccess = new RandomAccessFile(sourceFile, "r");
        }
        catch (FileNotFoundException e)
        {
            failWithReason(8);
            return;
        }
        fileLength = sourceFile.length();
        // The opened file's length becomes the checkpoint, which buildCommitJson then reports as
        // file_size.
        setCheckpointLength(fileLength);
        sizeBytes = uploadOffset;

        if (uploadOffset != 0)
        {
            try
            {
                fileAccess.seek(uploadOffset);
            }
            catch (IOException e)
            {
                failWithReason(8);
                return;
            }

        }
        AppLog.debug("RP-Transfer", "Starting upload of " + mediaItem.getAssetUrl().getPath());
        AppLog.debug("RP-Transfer", "total size =  " + fileLength);
        startChunkUpload();
        // The substate is 3 after this call whether or not startChunkUpload submitted a chunk.
        substate = 3;
    }


    @Override
    protected void parseHashResponse()
    {
        String response = pollTask.getFileName();
        // Cleared first, so a reply that is not JSON or lacks an id leaves it null.
        mediaFileId = null;

        try
        {
            extras = new JSONObject(response);
            mediaFileId = extras.getString("id");
        }
        catch (JSONException je)
        {
            extras = null;
        }
    }


    @Override
    public void cancel()
    {
        super.cancel();
        if (requestTask != null)
        {
            requestTask.markCompleted();
        }
    }


    protected int startChunkUpload()
    {
        // -1 is returned when the transfer is finished or paused; otherwise the chunk size is
        // returned, where 0 or less means the file is done.
        int chunkLength = -1;
        if (!isFinished() && !isPaused())
        {
            chunkLength = getChunkSize();

            if (chunkLength > 0)
            {
                URL uploadUrl = buildChunkUrl(uploadOffset);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/octet-stream");

                // The chunk task sends chunkLength bytes from fileAccess starting at uploadOffset,
                // with hashCalculator attached as the writer for those bytes.
                pollTask = new FileChunkUploadTask(uploadUrl, fileAccess, chunkLength, headers, uploadOffset);
                pollTask.setTransferItem(this);
                pollTask.setListener(parent);
                pollTask.setWriter(hashCalculator);
                pollTask.setUrl("POST");
                pollTask.submit();
                substate = 3;
            }
            else
            {
                hashCalculator.getOffset();
            }
        }
        return chunkLength;
    }
}
