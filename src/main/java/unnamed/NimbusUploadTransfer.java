/*
 * Uploads one media file to a Nimbus device as a single streamed request, then may look up the
 * persistent id the device gave the file and finishes the transfer. The integer substate drives
 * the flow: continueTransfer and onTransferStarted both switch on it, sendInitRequest leaves it at
 * 1, a completed stream task moves it to 6, and startCommit moves it to 3 and re-enters
 * onTransferStarted so the lookup and handleIdResponse run at once. A NimbusDevice2 target gets a
 * POST to its upload endpoint; any other target gets a PUT under a fixed folder path, and only
 * that path records targetFileName for the later lookup. When a callback is set, completions and
 * errors are handed to it instead of being acted on here.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class NimbusUploadTransfer extends BaseUploadTransfer
{
    private static final String logID = "RP-NimbusTransfer";
    /**
     * URL-encoded file name used in the PUT path; it stays null on the POST path, which makes
     * sendCommitRequest skip the server lookup.
     */
    String targetFileName = null;
    /**
     * Persistent id found by sendCommitRequest, or null if no lookup ran or no item matched.
     */
    String pidFromServer = null;


    public NimbusUploadTransfer()
    {
        init();
    }


    public NimbusUploadTransfer(MediaDevice target, MediaItem source)
    {
        super(target, source);
        init();
    }


    /**
     * Performs common (constructor) initialization.
     */
    private void init()
    {
        sourceKind = 2;
        // New transfers begin in substate 1, so continueTransfer starts them with sendInitRequest.
        substate = 1;
    }


    private void startCommit()
    {
        // Substate must be 3 before the call: with a null task onTransferStarted cannot promote it
        // to 6, so the re-entry lands in the lookup-and-finish branch.
        substate = 3;
        onTransferStarted(null);
    }


    @Override
    protected void handleIdResponse()
    {
        // Drops this transfer from the manager, then sets state 4 and reports the current substate
        // to any callback.
        TransferManager.getInstance().removeTransfer(this);
        setState(4);
        if (callback != null)
        {
            callback.notifyProgress(this, substate);
        }
    }

    @Override
    protected void sendInitRequest()
    {
        // The file path comes from the asset URL; a missing file or a failed seek ends the
        // transfer with reason 8 before any request is built.
        File sourceFile = new File(mediaItem.getAssetUrl().getPath());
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
        // Progress starts at the resume offset, e.g. 4,096 when 4,096 bytes were already sent, and
        // the seek below makes reads start at that byte.
        sizeBytes = uploadOffset;

        AppLog.debug(logID, "m_uploadSize : " + fileLength);
        AppLog.debug(logID, "m_offset : " + uploadOffset);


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
        AppLog.debug(logID, "Starting upload of " + mediaItem.getAssetUrl().getPath());
        AppLog.debug(logID, "total size =  " + fileLength);

        mediaPath = buildFileName(downloadMode);
        AppLog.debug(logID, "m_fileName : " + mediaPath);

        // Base of the request URL; each branch below appends its own path to it.
        StringBuffer urlPart = new StringBuffer(sourceInfo.getFriendlyNameValue());


        AppLog.debug(logID, "Starting upload of filename " + mediaItem.getFileName());



        if (sourceInfo instanceof NimbusDevice2)
        {
            // This device type takes a POST that carries the file name and an API version header;
            // targetFileName stays null on this path.
            urlPart.append("/upload").append("?ow");
            URL initUrl = new URL(urlPart.toString());
            AppLog.debug(logID, "Starting upload of initURL " + initUrl.toString());

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Nimbus-Api-Version", "1.0");
            String theFIlename=mediaItem.getFileName();
            pollTask = new StreamUploadTask(initUrl, fileAccess, fileLength, 
            		headers, "POST", uploadOffset, theFIlename, true, true);
        }
        else
        {

            // The name is URL-encoded before it joins the path, and the same encoded name is later
            // passed to the device lookup.
            targetFileName = UrlEncoder.encode(mediaItem.getFileName());
            String encodedURIPath = "/files/RPCloud_Upload/" + targetFileName;
            AppLog.debug(logID, "Starting upload of urlPart " + encodedURIPath);
            urlPart.append(encodedURIPath);

            URL initUrl = new URL(urlPart.toString());
            AppLog.debug(logID, "Starting upload of initURL " + initUrl.toString());
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/octet-stream");
            // The Destination header repeats the full target URL.
            headers.put("Destination", initUrl.toString());
            pollTask = new StreamUploadTask(initUrl, fileAccess, fileLength, 
                    headers, "PUT", uploadOffset, null, false, false);

        }
        AppLog.debug(logID, "RP_ANDROID_HTTP: httpRequest m_source.getAssetURL() "
                                      + mediaItem.getAssetUrl().toString());
        // The task carries the asset URL, reports to parent and points back to this transfer
        // before it is submitted; substate 1 marks the init stage as waiting on it.
        pollTask.setRequest(mediaItem.getAssetUrl());

        pollTask.setListener(parent);
        pollTask.setTransferItem(this);
        pollTask.submit();
        substate = 1;
    }

    @Override
    protected boolean finishChunk()
    {
        // Starts no extra request and reports false; the file goes out through the stream task
        // built in sendInitRequest.
        return false;
    }

    @Override
    protected void sendCommitRequest()
    {
        AppLog.debug(logID, "mTargetFilename set to " + targetFileName);
        // Runs only after the PUT path set targetFileName, and sourceInfo is cast to NimbusDevice3
        // here, so a device that took the PUT path must be of that type.
        if (targetFileName != null)
        {

            // Searches the upload folder under the device identifier for the encoded name; a null
            // result leaves pidFromServer unchanged.
            String absolutefilepath = sourceInfo.getIdentifierString() + "/files/RPCloud_Upload/";

            AppLog.debug(logID, "uploadCommit filenameToFind set to " + targetFileName);
            AppLog.debug(logID, "uploadCommit absolutefilepath set to " + absolutefilepath);

            MediaItem retrievedItem = ((NimbusDevice3)sourceInfo).queryMediaItem(absolutefilepath, targetFileName);
            if (retrievedItem != null)
            {

                pidFromServer = retrievedItem.getPersistentId();
                AppLog.debug(logID, "m_pidFromServer to " + pidFromServer);

            }
        }
    }

    @Override
    protected URL buildChunkUrl(long offset)
    {
        // This transfer builds no chunk URLs, so null is returned for any offset.
        return null;
    }



    /**
     * Provides notification that a transfer has completed successfully.
     * @param task the completed {@link BaseTransfer}.
     */
    @Override
    public void onTransferStarted(BaseTransfer task)
    {
        AppLog.debug(logID, "loadComplete ++ m_substate : " + substate);
        // The finished task is dropped from the upload manager on every call, including the nested
        // call made by startCommit.
        UploadManager.getInstance().forgetTask(pollTask);

        if (callback != null)
        {
            callback.notifyProgress(this, substate);
        }
        else
        {
            // A completed stream task moves the transfer to the commit stage; any non-null task
            // passed here must be a StreamUploadTask for the cast to hold.
            if ((task != null) && (((StreamUploadTask)task).completed))
            {
                substate = 6;
            }

            if (!isFinished() && !isPaused())
            {
                switch (substate)
                {
                    case 1:
                        // Completion of start command.
                        AppLog.debug(logID, "SUBSTATE_STARTING");
                        parseUploadResponse();
                        break;

                    case 6:
                        // Completion of commit command.
                        AppLog.debug(logID, "SUBSTATE_COMMITTING");
                        startCommit();
                        break;

                    case 3:
                        // Completion of final chunk load.
                        AppLog.debug(logID, "SUBSTATE_CONTENT_LOADING");
                        sendCommitRequest();
                        // The lookup runs first, then handleIdResponse removes the transfer and
                        // sets state 4.
                        handleIdResponse();
                        break;

                    default:
                        AppLog.warning(logID, "loadComplete unexpected substate " + substate);
                        break;
                }
            }

            AppLog.debug(logID, "loadComplete -- m_substate : " + substate);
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
            // A null exception skips the retry path and goes straight to the failure switch.
            if (ex != null)
            {
                AppLog.debug(logID, "error: " + ex.getMessage());

                if (ex instanceof IOException)
                {
                    // An IOException is not treated as fatal: progress is rolled back to the last
                    // confirmed offset, the thread pauses 250 ms and the method returns with the
                    // substate unchanged.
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

            // For any other error the task is forgotten; substates 1, 3, 6, 7 and 8 fail with
            // reason 5, and any other substate is left as it is.
            UploadManager.getInstance().forgetTask(pollTask);


            switch (substate)
            {
                case 1:

                    // Start command failed.
                    failWithReason(5);
                    break;

                case  3:
                case  6:
                case  7:
                case  8:
                    // Final chunk load failed, or commit failed, or status query failed.
                    failWithReason(5);
                    break;
            }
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


    @Override
    protected void parseUploadResponse()
    {
    }


    /**
     * Resumes a transfer at its current substate.
     */
    @Override
    public void continueTransfer()
    {
        // On resume, speed sampling is sized to the file and restarted, and the state is set to 2
        // before dispatching on the saved substate.
        speedMonitor.adjustInterval(mediaItem.getFileSize());
        speedMonitor.startSampling();
        setState(2);
        // lastActivityTime is set ten minutes, 10 × 60 × 1000 = 600,000 ms, behind the server
        // clock.
        lastActivityTime = CloudClient.getServerDate().getTime() - (10 * 60 * 1000);
        startTimestamp = CloudClient.getRpcToken();
        mediaPath = buildFileName(downloadMode);

        // Dispatches on the saved stage; any substate other than 1, 6 or 3 only logs a warning and
        // leaves the transfer in state 2.
        switch (substate)
        {
            case  1:
                // Start upload
                AppLog.debug(logID, "restart SUBSTATE_STARTING");
                sendInitRequest();
                break;

                // Committing.
            case  6:
                AppLog.debug(logID, "restart SUBSTATE_COMMITTING");
                startCommit();
                break;

            case  3:
                // Completion of final chunk load.
                AppLog.debug(logID, "restart SUBSTATE_CONTENT_LOADING");
                sendCommitRequest();
                handleIdResponse();
                break;


            default:
                AppLog.warning(logID, "restart Unhandled restart substate " + substate);
                break;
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

}
