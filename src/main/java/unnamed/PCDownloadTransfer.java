/*
 * Downloads a media item from a PC in stages keyed by substate. start asks the PC's media_info
 * endpoint for a download URL (substate 4), and parseUrlResponse turns the JSON reply into the
 * content URL held in title. startHttpRequest then fetches that URL to a temp file, or into the
 * session's memory when a session exists (substate 3). A complete download is followed by a Range
 * request for the header bytes (substate 5) and then enqueueNext. The sid query parameter of the
 * content URL is kept so cancel can stop the PC's playback session, and onExtraData signs request
 * headers.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class PCDownloadTransfer extends AbstractDownloadTask
{
    /**
     * Header length reported by the PC; 0 when the reply omits header_size.
     */
    private int headerSize;
    /**
     * Seven-slot argument array reused for every signing call; only slots 0, 2 and 3 are written
     * in this class.
     */
    private String[] headerArgs;
    private String rpcToken;
    /**
     * Value of the sid query parameter of the content URL, set when the HTTP request or streaming
     * starts; null until then.
     */
    private String sid;


    /**
     * Public constructor.
     */
    public PCDownloadTransfer()
    {
        init();

    }


    /**
     * Creates an instance of {@link PCDownloadTransfer}.
     * @param source    the PC from which to download the item.
     * @param mItem        the target {@link MediaItem}.
     */
    public PCDownloadTransfer(MediaDevice source, MediaItem mItem)
    {
        super(source, mItem);
        init();

    }


    /**
     * Performs common (constructor) initialization.
     */
    void init()
    {
        headerArgs = new String[7];    }


    /**
     * Starts a <code>media_info</code> request in order to obtain the source content URL.
     */
    private void startMediaInfoRequest()
    {
        StringBuilder sb = new StringBuilder(targetInfo.getIdentifierString());
        String query;


        // With a session the source profile is requested; without one the PC is asked for an
        // mp4_h264_aac rendition.
        if (hasSession())
        {
            query = "?delivery_type=download&profile=src";
        }
        else
        {
            query = "?delivery_type=download&profile=mp4_h264_aac";
        }
        // For persistent id 42 with a session, the path appended to the identifier is
        // /webapi/media_info/42/url?delivery_type=download&profile=src.
        sb.append("/webapi/media_info/").append(mediaItem.getPersistentId()).append("/url").append(query);

        URL serverUrl = new URL(sb.toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        task = new DataDownloadTask(serverUrl, headers);
        task.setListener(parent);
        task.setTransferItem(this);
        // The HTTP method is passed through setUrl; the request carries no extra headers.
        task.setUrl("GET");
        task.enqueue();

        substate = 4;
    }


    /**
     * Starts the request for the PC-supplied default content.
     */
    private void startRangeRequest()
    {
        task = new FileDownloadTask(title, tempFile);
        task.setTransferItem(this);
        task.setListener(parent);
        task.setStartOffset(0);
        // HTTP ranges are inclusive, so a header_size of 1,024 asks for bytes 0 to 1,024, which is
        // 1,025 bytes; a missing header_size gives bytes=0-0.
        task.putHeader("Range", "bytes=0-" + headerSize);
        task.enqueue();

        substate = 5;
    }


    protected void parseUrlResponse()
    {
        // The body of the media_info reply is read back through getFileName and parsed as JSON.
        String uri = task.getFileName();

        try
        {
            extras = new JSONObject(uri);
            // The reply's url field is a path that is joined to the PC identifier.
            title = new URL(targetInfo.getIdentifierString() + extras.getString("url"));
            headerSize = extras.optInt("header_size");

            String status = extras.optString("status");
            // This local title shadows the field and is only logged.
            String title = extras.optString("title");

            AppLog.debug("RP-Transfer", "m_sourceContentURL = " + this.title);
            AppLog.debug("RP-Transfer", "status = " + status);
            AppLog.debug("RP-Transfer", "title = " + title);

            if (!hasSession())
            {
                AppLog.warning("RP-Transfer", "Downloading from " + this.title.getHost() + " (" + sourceInfo.getName() + ")");
            }
        }
        catch (Exception e)
        {
            // On any failure extras is cleared while the title field keeps what it held, so the
            // null check in substate 4 sees that earlier value.
            AppLog.error("RP-Transfer", "getURLResponse: " + e);
            extras = null;
        }
    }

    /**
     * Returns the session ID for this download.
     * 
     * @return The session ID as a string. If null, no session ID is present.  
     */
    
    public String getSid(){
    	
    	return this.sid;
    }
    
    
    @Override
    protected void startStreaming(long totalBytes)
    {        
        // sid is captured before streaming begins so cancel can close the playback session.
        sid = title.getQueryParam("sid");
        super.startStreaming(totalBytes);
    }


    /**
     * Provides notification that a transfer has completed successfully.
     * @param task the completed {@link BaseTransfer}.
     */
    @Override
    public void onTransferStarted(BaseTransfer task)
    {
        if (callback != null)
        {
            callback.notifyProgress(this, substate);
        }
        else
        {
            if (!isFinished() && !isPaused())
            {
                switch (substate)
                {
                    case 2:
                        onTransferCompleted();
                        break;

                    case 3:
                        // A complete HTTP download leads to the header Range request; an
                        // incomplete one fails the transfer.
                        if (isDownloadComplete())
                        {
                            startRangeRequest();
                        }
                        else
                        {
                            fail();
                        }
                        break;

                    case 4:
                        parseUrlResponse();

                        // A missing content URL cancels the transfer rather than failing it.
                        if (title == null)
                        {
                            cancel();
                            break;
                        }

                        startHttpRequest();
                        break;

                    case 5:
                        // The header fetch has finished, so control passes to enqueueNext.
                        enqueueNext();
                        break;

                }
            }
        }
    }


    @Override
    public void onExtraData(String state, URL url, HashMap<String, String> headers)
    {
        // Headers are signed only when state, URL and header map are all present; otherwise they
        // are left as given.
        if (MiscUtils.isNotEmpty(state) && url != null && headers != null)
        {
            headerArgs[0] = state;
            headerArgs[2] = url.getPath();
            headerArgs[3] = url.getQuery();
            // Request parameters for the current user fill the array before it is signed with the
            // id of the item's device.
            CloudClient.fillRequestParams(headerArgs, LibraryUtils.getCurrentUserId());
            CloudClient.signDeviceHeaders(headerArgs, headers, mediaItem.getDevice().getDeviceId());
            headers.put("X-RPC-CLIENT-VERSION", CloudClient.getClientVersion());
        }
    }


    @Override
    public void onInfo(MediaDevice target, URL mpdUrl, Exception ex)
    {
        if (ex == null)
        {
            // On success the returned URL and a new thumbnail file are stored before the local
            // transfer starts.
            album = mpdUrl;

            genre = createThumbnailFile();
            startLocalTransfer();
        }
        else
        {
            fail();
        }
    }



    @Override
    protected void enqueue(boolean forceStart)
    {
        // forceStart is ignored; every enqueue starts a new media_info request.
        start();
    }

    protected void start()
    {
        rpcToken = CloudClient.getRpcToken();
        startMediaInfoRequest();
    }


    @Override
    public void startTransfer()
    {
    	super.startTransfer();
    }


	@Override
    public void cancel()
    {
        super.cancel();
        // The base cancel runs first; a playback session is stopped only if a sid was captured.
        String sessionID = getSid();
        AppLog.debug("RP-Transfer","transfer handleNotification  PC download instance sessionID : " + sessionID);
        if(sessionID != null){
        	MediaItemManager.getInstance().stopPlaybackSession(getMediaItem(), sessionID);
        }  
    }


    /**
     * Starts the PC-supplied default content retrieval.
     */
    @Override
    protected void startHttpRequest()
    {
        if (!hasSession())
        {
            downloadMode = HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4;
            artist = createTargetFile(title, mediaItem.getFileSize());

            File dir = getDownloadDir();
            // The temp file name is the asset's base name plus .tmp, passed through trimName.
            String fileName = trimName(mediaItem.getAssetUrl().getBaseName() + ".tmp", 5);
            File file = new File(dir, fileName);
            tempFile = URL.fromFile(file);
            task = new FileDownloadTask(title, tempFile);
            // An existing temp file is not resumed: the offsets and the last speed sample are
            // reset to 0, so the download starts again from byte 0.
            if(tempFile.toFile().exists())
            {
                task.setStartOffset(0);
                task.setStartBytes(0);
                speedMonitor.setLastSample(0);
            }
        }
        else
        {
            // With a session the content is read into the session's memory instead of a file.
            task = new MemoryDownloadTask(title, getSession());
        }
        sid = title.getQueryParam("sid"); 
        task.setTransferItem(this);
        task.setListener(parent);
        task.enqueue();

        substate = 3;
    }



}
