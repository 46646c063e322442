/*
 * Drives a media player on a Cast receiver through a Google API client and reports events to a
 * RemotePlayerListener. startSession builds and connects the client. onConnected then launches the
 * receiver app, joins an existing session, or re-registers receivers after a suspension, and
 * ApplicationConnectionCallback finishes setup by creating the channels and attaching the
 * RemoteMediaPlayer. The helper listener classes read and update this object's package-private
 * fields, such as apiClient, mediaPlayer, playerState, pendingLoad and callback, as results and
 * status updates arrive. Most calls need a connected client and check it through ensureConnected,
 * which throws when there is none.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.altarel.IMP.ui.application.App;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CastPlayer extends Cast.Listener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RemoteMediaPlayer2
{
	/**
	 * Last volume passed to the listener by syncVolume; it starts at 0.
	 */
	private double volume;
	/**
	 * True until the first non-null content info is reported, and passed to onSessionChanged along
	 * with each report.
	 */
	private boolean firstContent = true;
	
	boolean joinExisting = false;
	int playerState;
    /**
     * Set when attachMediaPlayer first requests status, so that StatusUpdateListener does not
     * treat the first update without a media status as the end of playback.
     */
    boolean awaitingFirstStatus;
	String sessionId = null;
	/**
	 * Session id given to the three-argument constructor and used by joinApplication; it is null
	 * with the other constructor.
	 */
	private String resumeSessionId;
	/**
	 * Set by onConnectionSuspended and cleared in onConnected or onConnectionFailed; it makes
	 * ensureConnected throw CastIOException rather than CastException, and makes onConnected
	 * re-register receivers instead of launching.
	 */
	private boolean connectionSuspended;
	RemotePlayerListener callback;
	private ChromeContentInfo contentInfo;
	private CastDevice2 castSettings;
	GoogleApiClient apiClient;
	ControlChannel controlChannel;
	CaptionChannel captionChannel;
	RemoteMediaPlayer mediaPlayer;
	String title;
	Uri imageUri;
	
	/**
	 * Load request still in flight, cleared by LoadResultCallback or stop; while it is non-null,
	 * StatusUpdateListener does not report an IDLE state as the end of playback.
	 */
	PendingResult<MediaChannelResult> pendingLoad;

	public CastPlayer(CastDevice2 castSettings, RemotePlayerListener callback)
	{
		super();
		this.castSettings = castSettings;
		this.callback = callback;
	}
	
	public CastPlayer(CastDevice2 castSettings, RemotePlayerListener callback, String sessionId)
	{
		super();
		this.castSettings = castSettings;
		this.callback = callback;
		this.resumeSessionId = sessionId;
	}
	
	/**
	 * Re-registers the media, control and caption receivers on the same client after a suspended
	 * connection comes back, and does nothing unless the client, player and both channels all
	 * exist.
	 */
	private void reattachCallbacks() throws IOException
	{
		AppLog.info("RP-ChromeCast", "onConnectivityRecovered called");
		if (apiClient != null && mediaPlayer != null && controlChannel != null && captionChannel != null)
		{
			Cast.CastApi.setMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace(), mediaPlayer);
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, controlChannel.getNamespace(), controlChannel);
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, captionChannel.getNamespace(), captionChannel);
		}
		
	}
	
	@SuppressWarnings("deprecation")
	private void joinApplication() throws CastException, CastIOException
	{
		ensureConnected();
		// Joins the receiver session named by resumeSessionId; ApplicationConnectionCallback then
		// uses joinExisting to report onLoaded.
		Cast.CastApi.joinApplication(apiClient, AppConfig.getReceiver(), resumeSessionId).setResultCallback(new ApplicationConnectionCallback(this));
	}
	
	@SuppressWarnings("deprecation")
	private void launchApplication() throws CastException, CastIOException
	{
		ensureConnected();
		// The false flag asks the Cast API not to relaunch an app that is already running.
		Cast.CastApi.launchApplication(apiClient, AppConfig.getReceiver(), false).setResultCallback(new ApplicationConnectionCallback(this));
	}

	/**
	 * Never returns false: it returns true or throws, CastIOException when the connection was
	 * suspended and CastException when the client is missing or disconnected for any other reason.
	 */
	boolean ensureConnected() throws CastException, CastIOException
	{
		if (apiClient == null || !apiClient.isConnected())
		{
			if (connectionSuspended)
				throw new CastIOException();
			else
				throw new CastException();
		}

		return true;
	}
    
	/**
	 * Creates the RemoteMediaPlayer only once, so a call while a player exists does nothing; a
	 * failure to register the media namespace is only logged and leaves the new player in place.
	 */
	final void attachMediaPlayer() throws CastException, CastIOException
    {
        if (mediaPlayer == null)
        {
            ensureConnected();
            this.mediaPlayer = new RemoteMediaPlayer();
        
            mediaPlayer.requestStatus(apiClient);
        	awaitingFirstStatus = true;

            mediaPlayer.setOnStatusUpdatedListener(new StatusUpdateListener(this));
            
            mediaPlayer.setOnMetadataUpdatedListener(new MetadataUpdateListener(this));

            try {
                Cast.CastApi.setMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace(), mediaPlayer);
            } catch (IOException e) {
                AppLog.warning("RP-ChromeCast", "Exception while launching application", e);

            }
        }
    }
    
    /**
     * Reports the receiver volume only when it differs from the last reported value by more than
     * 0.001: 0.5 to 0.5004 is ignored, while 0.5 to 0.51 is reported and stored.
     */
    final void syncVolume() throws CastException, CastIOException
    {
        double v = getVolume();
	
        if (Math.abs(v - volume) > 0.001)
        {
            callback.setVolume(v);
            volume = v;
        }
    }
    
    /**
     * Parses the custom data of the current media and reports only changes. A new value that is
     * not equal to the stored one is stored and reported, and a change from a value to null
     * reports null; firstContent is cleared only after a non-null report, and JSON errors are
     * logged without changing state.
     */
    final void refreshContentInfo()
    {
        try
        {
            ChromeContentInfo newInfo = ChromeContentInfo.fromJson(getStatusJson());
            
            if ((newInfo != null) && !newInfo.equals(contentInfo))
            {
                contentInfo = newInfo;
                callback.onSessionChanged(newInfo, firstContent);
                firstContent = false;
            }
            else if ((newInfo == null) && (contentInfo != null))
            {
                contentInfo = null;
                callback.onSessionChanged(null, firstContent);
            }
        }
        catch (JSONException e)
        {
            AppLog.warning("RP-ChromeCast", "Unable to get the new Content Info", e);
        }
    }
    
    /**
     * mediaPlayer is set to null even when removing the receiver fails, so a later
     * attachMediaPlayer creates a fresh player.
     */
    private void detachMediaPlayer()
    {
        if (this.mediaPlayer != null)
        {
            try {
                ensureConnected();
                Cast.CastApi.removeMessageReceivedCallbacks(apiClient, this.mediaPlayer.getNamespace());
            } catch (Exception e) {
                AppLog.warning("RP-ChromeCast", "Exception while detaching media player", e);
            }
        }
        this.mediaPlayer = null;
    }
    
    /**
     * Nothing is sent without a control channel; a disconnected client throws from
     * ensureConnected, while errors while building or sending are only logged.
     */
    private void sendDisconnectMessage() throws CastException, CastIOException
    {
        if (this.controlChannel != null)
        {
            ensureConnected();
            JSONObject removeJson = new JSONObject();
            try
            {
                removeJson.put("type", "DISCONNECT_INTENT");
                Cast.CastApi.sendMessage(apiClient, this.controlChannel.getNamespace(), removeJson.toString());
            }
            catch (Exception e)
            {
                AppLog.warning("RP-ChromeCast", "Disconnecting the message stream failed!", e);
            }
        }
    }
    
    /**
     * Needs controlChannel to be set, as ApplicationConnectionCallback does before calling this;
     * after the connection check every error, including a null channel, is only logged.
     */
    final void sendCapabilities() throws CastException, CastIOException
    {
    	ensureConnected();
        JSONObject removeJson = new JSONObject();
        try
        {
            removeJson.put("type", "CAPABILITIES");
            removeJson.put("capabilities", buildCapabilities());
            Cast.CastApi.sendMessage(apiClient, this.controlChannel.getNamespace(), removeJson.toString());
        }
        catch (Exception e)
        {
            AppLog.warning("RP-ChromeCast", "Disconnecting the message stream failed!", e);
        }
    }
    
    /**
     * Both capability flags are always sent as true.
     */
    private JSONObject buildCapabilities() throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("disconnect_intent", true);
        result.put("approximateStreamPositioning", true);
        return result;
    }
    
    // RemoteMediaPlayer2 implementation
    
	@Override
	public void joinSession()
	{
		// joinExisting must be set before startSession builds the client, because onConnected reads it to
		// choose joining over launching.
		joinExisting = true;
		startSession();
	}

	@Override
	public void setVolume(double volume) throws IOException, CastException, CastIOException
	{
		// Throws before any volume is sent if the client is not connected.
		ensureConnected();
		
		if (apiClient != null)
			Cast.CastApi.setVolume(apiClient, volume);
	}

	@Override
	public void load(String url, String title, Uri poster, JSONObject contentInfo, int playbackType) throws CastException, CastIOException
	{
		// The contentInfo JSON travels as the media's custom data, which getStatusJson later reads
		// back for refreshContentInfo.
		ensureConnected();
		MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
		metadata.putString(MediaMetadata.KEY_TITLE, title);
		
		MediaInfo info = new MediaInfo.Builder(url).
				setContentType(StreamFormat.getMimeType(playbackType)).
				setStreamType(MediaInfo.STREAM_TYPE_NONE).
				setMetadata(metadata).
				setCustomData(contentInfo).
				build();

		// Autoplay is false, so the media loads without starting; LoadResultCallback clears
		// pendingLoad when the result arrives.
		pendingLoad = mediaPlayer.load(apiClient, info, false);
		pendingLoad.setResultCallback(new LoadResultCallback(this));
	}

	@Override
	public void sendMediaMessage(MediaTextCommand message) throws JSONException, CastException, CastIOException
	{
		// Caption commands go out on the caption namespace as JSON text.
		ensureConnected();
		
		Cast.CastApi.sendMessage(apiClient, captionChannel.getNamespace(), message.toJson().toString());
	}

	@Override
	public void sendCommand(SpeedTestStartMessage command) throws JSONException, CastException, CastIOException
	{
		// Commands go out on the control namespace, where the receiver's SPEED_TEST_DONE replies
		// come back to ControlChannel.
		ensureConnected();
		Cast.CastApi.sendMessage(apiClient, controlChannel.getNamespace(), command.toJson().toString());
	}

	/**
	 * With disconnect true, DISCONNECT_INTENT is sent first. The media player is detached before
	 * disconnecting because detaching needs a connected client.
	 */
	@Override
	public void endSession(boolean disconnect)
	{
		// Without a client nothing happens; the disconnected client stays in apiClient until
		// startSession unhooks and replaces it.
		if (apiClient != null)
		{
			if (disconnect)
				try
				{
					sendDisconnectMessage();
				}
				catch (Exception e)
				{
					AppLog.warning("RP-ChromeCast", "sendEplicitStopMessage failed", e);
				}

			detachMediaPlayer();
			apiClient.disconnect();
		}
	}

	@Override
	public void startSession()
	{
		// Any earlier client is unhooked before it disconnects so its callbacks no longer reach
		// this object; the new client's outcome arrives in onConnected or onConnectionFailed.
		Cast.CastOptions.Builder apiOptionsBuilder = CastSessionFactory.getInstance().createCastOptionsBuilder(castSettings, this);

		if (apiClient != null)
		{
			apiClient.unregisterConnectionCallbacks(this);
			apiClient.unregisterConnectionFailedListener(this);
			apiClient.disconnect();
		}

		apiClient = new GoogleApiClient.Builder(App.getInstance().getApplicationContext()).addApi(Cast.API, apiOptionsBuilder.build())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		apiClient.connect();
	}

	@Override
	public void seek(double position) throws IOException
	{
		// The value is truncated, so 12.9 becomes 12. Zero seeks only when getPosition is nonzero;
		// otherwise play is sent and capabilities are reported.
		long pos = (long) position;
		// A completed seek goes to SeekResultCallback, which re-sends capabilities, just as the
		// play branch does.
		if ((pos > 0) || ((pos == 0) && (getPosition() != 0)))
			mediaPlayer.seek(apiClient, pos, RemoteMediaPlayer.RESUME_STATE_PLAY)
					.setResultCallback(new SeekResultCallback(this));
		else
		{
			// Negative positions also take this branch: -3.5 truncates to -3 and playback resumes
			// instead of seeking.
			mediaPlayer.play(apiClient);
			try { sendCapabilities(); } catch (CastException e) { callback.onError(e); }
		}
	}

	@Override
	public String getSessionId()
	{
		return sessionId;
	}

	@Override
	public JSONObject getStatusJson()
	{
		// Returns null when there is no player or no media info.
		return (mediaPlayer != null && mediaPlayer.getMediaInfo() != null) ? mediaPlayer.getMediaInfo().getCustomData() : null;
	}

	/**
	 * Throws when the client is not connected, but any error from the Cast API call itself returns
	 * 0.
	 */
	@Override
	public double getVolume() throws CastException, CastIOException
	{
		ensureConnected();
		
		double result = 0;

		try
		{
			result = Cast.CastApi.getVolume(apiClient);
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Any error, including no connection or no player, returns 0; seek relies on this value when
	 * asked for position 0.
	 */
	@Override
	public double getPosition()
	{
		double result = 0;
		
		try
		{
			ensureConnected();
			result = mediaPlayer.getApproximateStreamPosition();
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Falls back to 0 on any error, as getPosition does.
	 */
	@Override
	public double getDuration()
	{
		double result = 0;
		
		try
		{
			ensureConnected();
			result = mediaPlayer.getStreamDuration();
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Plays only when a player exists, but sends capabilities whenever a listener is set; a
	 * CastException is passed to the listener's onError.
	 */
	@Override
	public void play() throws IOException
	{
		if (this.mediaPlayer != null)
			mediaPlayer.play(apiClient);

		if (callback != null)
			try { sendCapabilities(); } catch (CastException e) { callback.onError(e); }
	}

	@Override
	public void pause() throws IOException
	{
		if (this.mediaPlayer != null)
			mediaPlayer.pause(apiClient);
	}

	/**
	 * Clears the result callback of any pending load and forgets it, so StatusUpdateListener can
	 * again report IDLE as an end.
	 */
	@Override
	public void stop()
	{
		if (pendingLoad != null)
			pendingLoad.setResultCallback(null);

		pendingLoad = null;
	}

	// Cast.Listener implementation
	
	@Override
	public void onApplicationDisconnected(int statusCode)
	{
		AppLog.debug("RP-ChromeCast", "onSessionEnded called");
        if (callback != null)
            callback.onSessionStarted(castSettings);
	}
	
	@Override
	public void onApplicationStatusChanged() 
    {
        super.onApplicationStatusChanged();
    }

	/**
	 * After a suspension the client only re-registers receivers; otherwise joinExisting chooses
	 * between joining and launching, and any error is only logged.
	 */
	@Override
	public void onConnected(Bundle connectionHint)
	{
		if (apiClient != null) {
            try {
                if (connectionSuspended)
                {
                    connectionSuspended = false;
                    reattachCallbacks();

                }
                else if (joinExisting)
                    joinApplication();
                else
                    launchApplication();


            } catch (Exception e) {
                AppLog.warning("RP-ChromeCast", "Failed to launch application", e);
            }
		}
	}

	/**
	 * Clears the suspended flag and passes the result text to the listener as an error.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		connectionSuspended = false;
        if (callback != null)
        {
			AppLog.error("RP-ChromeCast", result.toString());
            callback.onError(new Exception((result != null) ?  result.toString() : ""));
        }
	}

	/**
	 * Only marks the suspension; until onConnected runs again, ensureConnected throws
	 * CastIOException.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
		AppLog.info("RP-ChromeCast", "onConnectionSuspended called");
        connectionSuspended = true;
	}
	
	/**
	 * Errors, including a missing connection, are dropped, and the stored volume field is left as
	 * it is.
	 */
	@Override
	public void onVolumeChanged()
	{
		try
		{
			callback.setVolume(getVolume());
		}
		catch (Exception e)
		{
		}
	}
}
