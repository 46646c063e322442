/*
 * Routes numbered cloud requests to task objects that run on a two-thread pool, and holds the
 * server config and session id those tasks read. Each constructor starts the pool before setting
 * the config, and setting the config also creates a fresh session id. The static resolveUrl
 * fetches a file URL for playback or download, collects its metadata and reports it through the
 * request's callback.
 */
package unnamed;

import com.altarel.IMP.data.DeviceData;
import com.altarel.IMP.device.cloud.FileUrlRequest;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.device.cloud.HttpClientURLFinder;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class RequestDispatcher {
	
	/**
	 * Tasks pass this device to their callbacks.
	 */
	CloudDevice device = null;
	
	/**
	 * Read by every task; setConfig and setSession replace it, and updateConfig changes it in
	 * place.
	 */
	ServerObject config = null;
	ExecutorService executor = null;
	/**
	 * Regenerated on every config change; tasks send it with metadata, policy and referral
	 * requests.
	 */
	String sessionId = null;
	
	RequestDispatcher( CloudDevice2 session, CloudDevice paramCloudDevice )
	{
		device = paramCloudDevice;
		initExecutor();
		setSession( session );
	}
	
	RequestDispatcher( ServerObject serverObject, CloudDevice paramCloudDevice )
    {
		device = paramCloudDevice;
        initExecutor();
        setConfig( serverObject );
    }
	
	/**
	 * Flavor 8 servers use an HttpClientURLFinder and all others use the FileUrlFetcher. A
	 * KEY_AUTH param overrides the candidate authorization. Errors from either source are recorded
	 * on the fetcher, whose error is the one reported.
	 */
	public static void resolveUrl(TaskParams request, String candidateAuthorization, ServerObject config, MediaDevice device, HttpContext httpContext) {
		FileUrlFetcher fetcher = new FileUrlFetcher(config);
		HttpClientURLFinder finder = config.getFlavor() == 8 ? new HttpClientURLFinder(new DeviceData(config.getDeviceId(), null, 8)) : null;
		String authorization = request.params.containsKey("KEY_AUTH") ? (String) request.params.get("KEY_AUTH") : candidateAuthorization;
		int playbackURLType = 2;
		HashMap<PropertyKey, Object> metaInfo = new HashMap<PropertyKey, Object>();

		try {
			JSONObject json;
			if (finder != null) {
				// The cloud's URL comes from the URL finder, which falls back to the MP4 download
				// while HLS is not ready (and the other way round); the request takes the kind found.
				FileUrlRequest fileRequest = new FileUrlRequest(new FileUrlRequest.Entry(request.mediaItem.getMediaId(),
						finder.getDeviceInfo()), request.action, request.code);
				json = finder.fetchFileUrl(fileRequest, httpContext, authorization, true);
				// The request action becomes the kind the finder actually returned, and that
				// drives the HLS check and the choice of callback below.
				request.action = fileRequest.requestType;
			} else {
				json = fetcher.fetchFileUrl(request, httpContext, authorization);
			}

			// playbackURLType starts at 2, becomes 1 for either HLS action, and becomes 3 for a
			// live status.
			if( request.action == HttpClientBase.RequestType.CLOUD_HLS || request.action == HttpClientBase.RequestType.PC_HLS)
			{
				playbackURLType = 1;
			}

			if (json.has("url")) {
				String url = json.getString("url");
				// For ports 4 and 16 the config address is put in front of the returned url, e.g.
				// the address followed by /path.
				if(config.getPort() == 4 || config.getPort() == 16){
					url = config.getAddress() + url;
				}
				AppLog.debug("RP-CloudDevice", "server response: url = " + url);

                metaInfo.put( MediaItem.URL, new URL( url ) );
			}
			if (json.has("status")) {
                
				String status = json.getString("status");
				AppLog.debug("RP-CloudDevice", "server response: status = " + status);
				// This matches when status is a trailing part of "live", such as "live" itself.
				if ("live".endsWith(status)) {
					playbackURLType = 3;
				}
			}
			if (json.has("rotation")) {
				String rotation = json.getString( "rotation" );
				AppLog.debug("RP-CloudDevice", "server response: rotation = " + rotation);

                metaInfo.put( MediaItem.ROTATION, rotation );
			}
			// Duration is stored only for live streams and is divided by 1000, e.g. 90000 becomes
			// 90.0.
			if (json.has("duration") && playbackURLType == 3) {
				int duration = json.getInt("duration");
                
				AppLog.debug("RP-CloudDevice", "server response: duration = " +
				 duration);

                metaInfo.put(MediaItem.DURATION, (double) duration / 1000);
			}

			// Only CLOUD_MP4 marks the item as seekable, pausable and resumable.
			if( request.action == HttpClientBase.RequestType.CLOUD_MP4 )
			{
				metaInfo.put( MediaItem.CAN_SEEK, 1 );
				metaInfo.put( MediaItem.CAN_PAUSE, 1 );
				metaInfo.put( MediaItem.CAN_RESUME, 1 );
			}
			metaInfo.put(MediaItem.FETCH_INFO, finder != null ? finder.getMaxBitrate() : fetcher.initialize());
		} 
		catch (Exception e) 
		{
			// After a failure, the metadata gathered so far is still reported, together with the
			// first error recorded.
			AppLog.error("RP-CloudDevice", "Failed to get the file URL from the cloud:", e);
			if (fetcher.getError() == null)
				fetcher.setError(e);
		}
		 
		// Download actions report through a MetadataCallback, and all others through a
		// PropertiesCallback that also gets the playback URL type. The callback object must be of
		// the matching type.
		if ( (request.action ==  HttpClientBase.RequestType.DOWNLOAD) || (request.action ==  HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4) ) {
			MetadataCallback callback = (MetadataCallback) request.callback;
			if (callback != null)
				callback.onComplete(device, metaInfo, false, fetcher.getError());
		} else {
			PropertiesCallback callback = (PropertiesCallback) request.callback;
			if (callback != null)
				callback.onProperties(device, metaInfo, false, playbackURLType, fetcher.getError());

		}
	}

	public void initExecutor()
	{
		// At most two tasks run at once and the rest queue, so completions need not follow
		// dispatch order.
		executor = Executors.newFixedThreadPool( 2 );
	}

	/**
	 * Maps a request code to its task and queues it, e.g. 301 queues a CollectionRemovalRequest.
	 * Codes without a case are dropped and no callback fires.
	 */
	public void dispatch( int code, TaskParams paramTaskParams )
    {
        switch ( code )
        {
		case 3:
			executor.execute( new DeleteFromCollectionRequest( this, paramTaskParams ) );
			break;

		case 1:
			executor.execute( new RemoveRequest( this, paramTaskParams ) );
			break;

		case 2:
			executor.execute( new NoOpTask( this, paramTaskParams ) );
			break;

		case 0:
			executor.execute( new DispatchTask( this, paramTaskParams ) );
			break;

		case 4:
			executor.execute( new ResolveShareUrlTask( this, paramTaskParams ) );
			break;

		case 5:
			executor.execute( new RenameItemTask( this, paramTaskParams ) );
			break;

		case 6:
			executor.execute( new SyncRequest( this, paramTaskParams ) );
			break;
			
		case 7:
			executor.execute( new ReadSessionTask( this, paramTaskParams ) );
			break;

		case 200:
			executor.execute( new ShareItemTask( this, paramTaskParams ) );
			break;

		case 202:
			executor.execute( new UnshareItemTask( this, paramTaskParams ) );
			break;
			
		case 203:
			executor.execute( new ShareWithRecipientsTask( this, paramTaskParams ) );
			break;	
			
		case 205:
			executor.execute( new MediaInfoRequest( this, paramTaskParams ) );
			break;
			
		case 206:
			executor.execute( new SenderRecipientRemover( this, paramTaskParams ) );
			break;
			
		case 207:
			executor.execute( new SenderRecipientUpdater( this, paramTaskParams ) );
			break;	
			
		case 208:
			executor.execute( new ShareSendersRequest( this, paramTaskParams ) );
			break;	
			
		case 209:
			executor.execute( new ListParticipantsRequest( this, paramTaskParams ) );
			break;	
			
		case 210:
			executor.execute( new StreamRequest( this, paramTaskParams ) );
			break;	

		case 300:
			executor.execute( new CreateCollectionRequest( this, paramTaskParams ) );
			break;

		case 303:
			executor.execute( new AddToCollectionTask( this, paramTaskParams ) );
			break;

		case 301:
			executor.execute( new CollectionRemovalRequest( this, paramTaskParams ) );
			break;

		case 302:
			executor.execute( new CollectionUpdateRequest( this, paramTaskParams ) );
			break;
			
		case 400:
			executor.execute( new SendInvitesRequest( this, paramTaskParams ) );
			break;	
			

		default:
			break;
        }   
    }

	public void setConfig(ServerObject serverObject) 
	{
		config = serverObject;
		// Each new config gets a fresh session id.
		sessionId = CloudDevice2.newSessionId();
	}
	
	public void setSession( CloudDevice2 session )
	{
		// Builds a new config from the session's server address.
		config = new ServerObject(session.getServerAddress());	
		sessionId = CloudDevice2.newSessionId();
	}
	
	public void shutdown()
	{	
		if ( executor != null)
		{	
			// shutdownNow interrupts running tasks and discards queued ones, so their callbacks
			// may never fire, and the pool rejects later dispatches.
			executor.shutdownNow();
		}
	}
	
	/**
	 * Returns remove_from_collection for 1, delete_from_all for 2 and delete_only_orphans for 3,
	 * and null for any other code.
	 */
	String actionName( int code )
    {
        String name = null;
		switch ( code )
        {

		case 1:            
			name = "remove_from_collection";
			break;
		}
		if (name == null) {
			switch (code) {
				case 2:
					name = "delete_from_all";
					break;
				case 3:
					name = "delete_only_orphans";
					break;
			}
		}
		return name;
    }

	/**
	 * Keeps the current config object and only swaps its host name, so a config must already be
	 * set; a new session id follows.
	 */
	public void updateConfig( CloudDevice2 session )
	{
		config.setHostName( session.getServerAddress() );
		sessionId = CloudDevice2.newSessionId();
	}
}
