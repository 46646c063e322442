/*
 * Drives a chunked file upload as a state machine keyed on the integer substate, with subclasses
 * supplying the init request, chunk URL, ID handling and commit request. startTransfer resets the
 * state and sends the init request. continueTransfer reopens the file and resumes at the step that
 * matches the saved substate. Cancel, fail and pause mark the poll task completed and cancel the
 * pending request; cancel, fail and stop also close the file. Cancel and fail additionally start
 * one CancelUploadThread, which reports the reason and API stage through buildCancelJson. Artwork
 * is fetched through ImageLoadCallback, which stores JPEG bytes via cacheBitmap under imageLock.
 */
package unnamed;

import com.altarel.IMP.transfermanager.transfer.UrlBuilder;
import com.altarel.util.URL;

import android.graphics.Bitmap;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// This is the baseclass for all upload subclasses.
//
public abstract class BaseUploadTransfer extends TransferTask {
    /**
     * cacheBitmap compresses the artwork in this format at quality 75.
     */
    protected static final Bitmap.CompressFormat JPEG_FORMAT = Bitmap.CompressFormat.JPEG;
    protected RandomAccessFile fileAccess;
    protected long fileLength;              // length of file the upload task is for
    protected long uploadOffset;            // our current offset in the file
    /**
     * Set to the server time minus 600000 ms, i.e. ten minutes back, on every start and resume.
     */
    protected long lastActivityTime;
    protected long checkpointLength;
    protected int imageRetries;
    protected int retriesLeft;
    protected String uploadId;
    protected String startTimestamp;
    /**
     * Allocated with seven slots in initDefaults.
     */
    protected String[] chunkStatus;
    /**
     * Its getFileName text is parsed as the JSON response; it is marked completed on stop, pause,
     * cancel, fail and requeue.
     */
    protected UploadTask pollTask;
    /**
     * Holds the status query created by startStatusQuery, cancelled on pause, cancel and fail.
     */
    protected DownloadTask requestTask;
    protected int uploadStatus;
    /**
     * Guards scheduleCancel so only one cancel request is sent per run; startTransfer clears it.
     */
    private boolean cancelScheduled = false;
    /**
     * Created in initDefaults, so reset and startTransfer can call setRange without a null check;
     * its name and MIME type become the hashsum fields.
     */
    protected ByteRangeSource hashCalculator;
    /**
     * Written by cacheBitmap from the image callback, so access goes through imageLock.
     */
    protected byte[] imageBytes;
    protected Object imageLock = new Object();
    protected String mediaPath;

    /**
     * Maps the stage number chosen in buildCancelJson to the reason_api string sent to the server.
     */
    private static HashMap<Integer, String> apiStageNames = new HashMap<Integer, String>();
    static {
        apiStageNames.put(1, "init");
        apiStageNames.put(2, "chunk");
        apiStageNames.put(3, "image");
        apiStageNames.put(4, "commit");
    }

    /**
     * Maps the reason codes given to cancelWithReason and failWithReason to the strings placed in
     * the cancel body's reason array.
     */
    private static HashMap<Integer, String> errorReasons = new HashMap<Integer, String>();
    static {
        errorReasons.put(1, "user_cancelled");
        errorReasons.put(2, "upload_timeout_reached");
        errorReasons.put(3, "retry_failure_limit_reached");
        errorReasons.put(4, "retry_time_limit_reached");
        errorReasons.put(5, "unhandled_error_response");
        errorReasons.put(6, "offset_out_of_range");
        errorReasons.put(7, "validation_failed");
        errorReasons.put(8, "other");
    }

    public BaseUploadTransfer(MediaDevice mediaArtist, MediaItem mediaObject) {
        super(mediaArtist, mediaObject);
        // Runs after super so these defaults override whatever the base constructor set.
        initDefaults();
    }
    public BaseUploadTransfer() {
        super();
        initDefaults();
    }

    protected abstract URL buildChunkUrl(long offset);
    protected abstract void handleIdResponse();
    protected abstract void sendInitRequest();
    protected abstract void sendCommitRequest();

    // Bytes up to the next chunk boundary, limited to the remaining file size
    protected int getChunkSize() {
        updateChunkSize();
        // Example: chunkSize 1,000,000, uploadOffset 2,500,000 and fileLength 2,800,000 give an
        // in-chunk offset of 500,000, so the result is min(500,000, 300,000) = 300,000.
        int offset = (int)(uploadOffset % chunkSize);
        return (int)Math.min(chunkSize - offset, fileLength - uploadOffset);
    }

    protected boolean finishChunk() {
        speedMonitor.stopSampling();
        return true;
    }

    protected void parseUploadResponse() {
        // Cleared first so a response that fails to parse leaves uploadId null; offset falls back
        // to 0 when the key is missing.
        uploadId = null;
        String fileName = pollTask.getFileName();
        try {
            JSONObject jresp = new JSONObject(fileName);
            uploadId = jresp.getString("upload_id");
            uploadOffset = jresp.optLong("offset", 0);
        } catch (JSONException je) {
            // The response is ignored
            return;
        }
    }

    @Override
    protected MediaItem createLibraryItem(String docName)  {
        MediaItem mediaObject = super.createLibraryItem(docName);
        mediaObject.setFileSize(fileLength);
        return mediaObject;
    }

    /**
     * Adds the hash sum and its type to the given JSON.
     */
    public void addHashInfo(JSONObject json) throws JSONException {
        if (hashCalculator != null) {
            hashCalculator.getOffset();
            json.put("hashsum", hashCalculator.getName());
            json.put("hashsum_type", hashCalculator.getMimeType());
        }
    }

    @Override
    public void onTransferCompleted(BaseTransfer finishedTask) {
        // Progress is 1.0 in substate 2 and left unchanged in 6 and 10; otherwise 500 of 1000
        // bytes gives 0.5, while 1000 of 1000 is capped at 0.99.
        bytesTransferred = sizeBytes + finishedTask.getStartBytes();

        switch(substate) {
        case 2:
            progressFraction = 1.0f;
            break;

        case 6:
        case 10:
            break;

        default:
            progressFraction =
                fileLength > 0 ? (bytesTransferred / (float)fileLength) : 0.0f;
            // Cap the top end
            progressFraction = Math.min(progressFraction, 0.99f);
        } // switch substate
    }

    @Override
    public void continueOrWait() {
        super.continueOrWait();
    }

    @Override
    public void stop() {
        super.stop();
        if (pollTask != null) {
            pollTask.markCompleted();
        }
        closeUploadFile();
    }

    @Override
    public void fail() {
        // Without a session the base class records the failure itself, but the server cancel is
        // scheduled either way; CancelUploadThread returns early when uploadId or sourceInfo is
        // null.
        if (!hasSession()) {
            super.failWithReason(1);
        }
        scheduleCancel(1);
        if (pollTask != null) {
            pollTask.markCompleted();
        }
        if (requestTask != null) {
            requestTask.cancel();
        }
        closeUploadFile();
    }

    @Override
    public void cancel() {
        if (!hasSession()) {
            super.cancelWithReason(1);
        }
        scheduleCancel(1);
        if (pollTask != null) {
            pollTask.markCompleted();
        }
        if (requestTask != null) {
            requestTask.cancel();
        }
        closeUploadFile();
    }

    // Create thread to send cancel message to server and clean up
    // the local resources.
    @Override
    public void cancelWithReason(int reason) {
        if (!hasSession()) {
            super.cancelWithReason(reason);
        }
        scheduleCancel(reason);
        if (pollTask != null) {
            pollTask.markCompleted();
        }
        if (requestTask != null) {
            requestTask.cancel();
        }
        closeUploadFile();
    }

    @Override
    public void failWithReason(int reason) {
        if (!hasSession()) {
            super.failWithReason(reason);
        }
        scheduleCancel(reason);
        if (pollTask != null) {
            pollTask.markCompleted();
        }
        if (requestTask != null) {
            requestTask.cancel();
        }
        closeUploadFile();
    }

    @Override
    public void reset() {
        // Rewinds the checksum range and the file offset before the base reset, so the next run
        // hashes and uploads from byte 0.
        hashCalculator.setRange(0, 0);
        uploadOffset = 0;
        super.reset();
    }

    public void setCheckpointLength(long offset) {
        checkpointLength = offset;
        if (speedMonitor != null) {
            // Seeds the speed monitor so its rate is measured from this offset.
            speedMonitor.setLastSample(offset);
        }
    }

    // Estimated remaining seconds
    @Override
    public int getKind() {
        long left = Math.max(fileLength - bytesTransferred, 0);
        int rate = Math.round(speedMonitor.getLongTermRate());
        if (rate > 0) {
            // Rounds up: 5,000,000 bytes left at 1,200,000 per second gives 6,199,999 / 1,200,000
            // = 5; a rate of 0 falls through to 86400.
            return (int)((left + rate - 1) / rate);
        }
        return 86400;   // default day
    }

    @Override
    public String getStatusDetail() {
        // Returns uploadId, which buildUploadRequest sends and CancelUploadThread checks for null
        // before sending anything.
        return uploadId;
    }

    @Override
    public void pause() {
        super.pause();
        if (pollTask != null) {
            pollTask.markCompleted();
        }
        if (requestTask != null) {
            requestTask.cancel();
        }
    }
    protected URL buildUploadRequest() {
        // Host comes from the source's friendly name value; the path is /media_files with
        // upload_id as a query parameter.
        UrlBuilder builder =
                new UrlBuilder(sourceInfo.getFriendlyNameValue());
        builder.appendRaw("/media_files");
        builder.addStringParam("upload_id", getStatusDetail());
        return builder.build();
    }
    protected void markCancelled() {
        // Substate 7 is reported as the commit stage by buildCancelJson.
        substate = 7;
    }

    // Start the cancel thread only once.
    private void scheduleCancel(int reason) {
        // Only the first cancel or fail sends a request, and the reason of any later call is
        // dropped. startTransfer clears the flag so that a restarted upload can cancel again.
        if (!cancelScheduled) {
            cancelScheduled = true;
            CancelUploadThread killThread = new CancelUploadThread(this, reason);
            killThread.start();
        }
    }

    String buildCancelJson(int reason) {
        // Substates 1 and 4 map to init, 2 to image, 6, 7 and 10 to commit, and every other value
        // to chunk; substate 3, for example, sends "chunk".
        int api_stage = 2;
        switch (substate) {
        case 1:
        case 4:
            api_stage = 1;
            break;
        case 2:
            api_stage = 3;
            break;
        case 6:
        case 7:
        case 10:
            api_stage = 4;
            break;
        }

        JSONObject json = new JSONObject();
        try {
            JSONArray reasons = new JSONArray();
            reasons.put(errorReasons.get(reason));
            json.put("reason", reasons);
            json.put("reason_api", apiStageNames.get(api_stage));
            // A last status of 200 is reported as 0; JSON errors are swallowed, so whatever was
            // built so far is returned.
            json.put("reason_http_status_code", lastStatusCode != 200 ? lastStatusCode : 0);
        } catch (JSONException e) {
            // Ignore.
        }
        return json.toString();
    }

    protected void startStatusQuery() {
        UrlBuilder builder = new UrlBuilder(sourceInfo.getFriendlyNameValue());
        builder.appendRaw("/media_files/upload_status");
        builder.addStringParam("upload_id", uploadId);
        URL url = builder.build();
        HashMap<String, String> headers = new HashMap<String, String>();
        requestTask = new DataDownloadTask(url, headers);
        requestTask.setListener(this);
        requestTask.setTransferItem(parent);
        requestTask.setUrl("GET");
        requestTask.enqueue();
        // Set after enqueue; continueTransfer routes substates 3, 8 and 9 back here on resume.
        substate = 8;
    }

    protected void parseHashResponse() {
        String fileName  = pollTask.getFileName();
        try {
            JSONObject jresult = new JSONObject(fileName);
            // extras holds the parsed response object, or null when the text is not valid JSON.
            extras = jresult;
        } catch (JSONException je) {
            extras = null;
        }
    }

    @Override
    public ByteRangeSource getOptions() {
        return hashCalculator;
    }

    // Performs common initialization (only) for the constructors.
    private void initDefaults() {
        sourceKind           = 2;
        setFlags(1);

        // The upload is its own parent, so requestTask.setTransferItem(parent) ties requests to
        // this object.
        parent               = this;
        substate             = 1;

        hashCalculator       = new Rpcs1Checksum();
        chunkStatus          = new String[7];
    }

    private void loadImage() {

        album = mediaItem.getArtworkUrl();

        AppLog.debug("RP-Transfer", "loading image " + album);

        ImageLoadCallback imageCallback = new ImageLoadCallback(this, album);
        // Runs on the activity through App, and the bitmap comes back later through
        // ImageLoadCallback.cacheBitmap.
        App.getInstance().runOnActivity(imageCallback);
    }

    // called by imageCallback
    void cacheBitmap(Bitmap bitmap) {
        AppLog.debug("RP-Transfer", "bitmap: " + bitmap.getWidth() + " x " + bitmap.getHeight());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Compression happens outside the lock, which is held only while imageBytes is swapped.
        bitmap.compress(JPEG_FORMAT, 75, bos);

        synchronized (imageLock) {
            imageBytes = bos.toByteArray();
        }
    }

    @Override
    public void startTransfer() {
        AppLog.debug("RP-Transfer", "starting upload transfer");
        if (!hasSession()) {
            AppLog.info("RP-Transfer", "Uploading to " + sourceInfo.getName() + " (" + sourceInfo.getId() + ")");
        }
        super.startTransfer();
        // Cleared after super.startTransfer so a restarted upload can send its own cancel request.
        cancelScheduled = false;
        substate = 1;
        lastActivityTime = CloudClient.getServerDate().getTime() - 600000L;
        startTimestamp = CloudClient.getRpcToken();

        updateChunkSize();

        hashCalculator.setRange(0, 0);

        // Artwork is loaded only without a session; continueTransfer loads it unconditionally.
        if (!hasSession())
            loadImage();

        sendInitRequest();
    }

    @Override
    public void continueTransfer() {
        super.continueTransfer();
        lastActivityTime = CloudClient.getServerDate().getTime() - 600000L;
        startTimestamp = CloudClient.getRpcToken();
        updateChunkSize(); // always reset the chunk size when we resume.
        loadImage();

        // If openUploadFile fails, fileAccess stays null and resuming stops here after
        // failWithReason has already run.
        mediaPath = buildFileName(downloadMode);
        openUploadFile();
        if (fileAccess == null) {
            return;
        }

        switch(substate) {
        // Substates 0 and 1 restart through startTransfer, 2 resends init, 3, 8 and 9 query the
        // server status, 6 resends commit, and any other value is only logged.
        case 0:
        case 1:
            // Restart from scratch
            startTransfer();
            break;
        case 2:
            sendInitRequest();
            break;
        case 3:
        case 9:
            startStatusQuery();
            break;
        case 6:
            sendCommitRequest();
            break;
        case 8:
            startStatusQuery();
            break;
        default:
            AppLog.debug("RP-Transfer",  "Unhandled restart substate " + substate);
            break;
        } // switch
    }

    @Override
    public void requeueImmediately() {
        if (pollTask != null) {
            // The poll task is finished before the base requeue so it does not keep running
            // alongside the new attempt.
            pollTask.markCompleted();
        }
        super.requeueImmediately();
    }

    @Override
    public String toString() {
        return sourceInfo != null ? "Upload to " + sourceInfo.getFriendlyNameValue() : super.toString();
    }

    protected void openUploadFile() {

        // The path of the media item's asset URL is opened read-only, and any previously open
        // handle is closed first so a resume does not leave it open.
        String fileUrl = mediaItem.getAssetUrl().getPath();

        File file = new File(fileUrl);

        closeUploadFile();
        try {
            fileAccess = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException fnfe) {
            // we can't upload a file we can't find ...
            failWithReason(8);
        }

        // Set the transmission length of this file
        fileLength = file.length();
        setCheckpointLength(fileLength);
    }

    protected void closeUploadFile() {
        if (fileAccess != null) {
            try {
                fileAccess.close();
            } catch (IOException ioe) {
                // Ignore.
            }
            // Nulled so repeated calls do nothing; close errors are ignored.
            fileAccess = null;
        }
    }
}
