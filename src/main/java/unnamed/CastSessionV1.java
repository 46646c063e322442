/*
 * Drives one receiver session through a com.google.cast ApplicationSession and its media protocol
 * stream, acting as a RemoteMediaPlayer2. startSession resolves the device and launches the
 * configured receiver app. onSessionStarted then attaches a CastMessageStream whose events reach
 * the listener through CastMessageStreamAdapter. Playback calls go to that stream, and the
 * commands they return report back here through onCompleted and onCancelled. mediaCommand holds
 * the pending LOAD, so the adapter can tell a finished load from one still running.
 */
package unnamed;

import android.net.Uri;

import com.google.cast.ApplicationChannel;
import com.google.cast.ApplicationMetadata;
import com.google.cast.ApplicationSession;
import com.google.cast.CastContext;
import com.google.cast.CastDevice;
import com.google.cast.ContentMetadata;
import com.google.cast.MediaProtocolCommand;
import com.google.cast.MediaProtocolMessageStream.PlayerState;
import com.google.cast.SessionError;

import java.io.IOException;

import org.json.JSONObject;

/**
 * startSession() must run first. mediaStream exists only after onSessionStarted, and setVolume, seek
 * and play dereference it without a check.
 */
public class CastSessionV1 implements ApplicationSession.Listener, MediaProtocolCommand.Listener, RemoteMediaPlayer2 {


    private ApplicationSession session;
    private CastMessageStream mediaStream;
    private CastDevice2 device;
    private CastContext castContext;
    /**
     * Package-visible so CastMessageStreamAdapter can read it. It is non-null only from load until
     * that LOAD completes or stop runs.
     */
    MediaProtocolCommand mediaCommand;
    /**
     * Package-visible for the adapter, which forwards stream events here. It may be null, which
     * the callbacks below check.
     */
    RemotePlayerListener listener;

    public CastSessionV1(CastContext castContext, CastDevice2 device, RemotePlayerListener listener) {
        this.device = device;
        this.castContext = castContext;
        this.listener = listener;
    }

    /**
     * Example: IDLE gives 1, PLAYING gives 2, and STOPPED or any other state gives 3.
     */
    int toPlayerState(PlayerState playerState) {
        return playerState == PlayerState.IDLE ? 1 :
                (playerState == PlayerState.PLAYING ? 2 : 3);
    }

    @Override
    public void joinSession() {
        // not implemented
    }

    @Override
    public void setVolume(double volume) throws IOException {
        // The returned command reports to onCompleted, which acts only on LOAD and PLAY.
        mediaStream.setVolume(volume).setListener(this);
    }

    @Override
    public void load(String url, String title, Uri poster, JSONObject contentInfo, int playbackType) throws IOException {
        ContentMetadata metadata = new ContentMetadata();
        metadata.setContentInfo(contentInfo);
        metadata.setImageUrl(poster);
        metadata.setTitle(title);
        this.mediaCommand = mediaStream.loadContent(url, metadata, false);
        this.mediaCommand.setListener(this);
    }

    @Override
    public void sendMediaMessage(MediaTextCommand command) {
        //not implemented
    }

    @Override
    public void sendCommand(SpeedTestStartMessage message) {
        //not implemented
    }

    @Override
    public void endSession(boolean disconnect) {
        // Does nothing without a session. With disconnect true, a disconnect intent is sent before
        // the session ends.
        if (session != null) {
            if (mediaStream != null && disconnect) {
                mediaStream.disconnect();
            }
            session.endSession();
        }
    }

    @Override
    public void startSession() {
        // Begin app session
        CastDevice castDevice = CastSessionFactory.getInstance().getCastDevice(device);
        session = new ApplicationSession(castContext, castDevice);
        session.setApplicationOptions(3);
        session.setListener(this);
        // The result arrives later in onSessionStarted or onSessionStartFailed, and mediaStream
        // stays null until the former runs.
        session.startSession(AppConfig.getReceiver());
    }

    @Override
    public void seek(double v) throws IOException {
        // Positions here are in milliseconds while the stream takes seconds, so seek(90000) plays
        // from 90 s.
        mediaStream.playFrom(v / 1000).setListener(this);
    }

    @Override
    public String getSessionId() {
        //not implemented
        return null;
    }

    @Override
    public JSONObject getStatusJson() {
        return mediaStream != null ? mediaStream.getContentInfo() : null;
    }

    @Override
    public double getVolume() {
        return mediaStream != null ? mediaStream.getVolume() : 0;
    }

    @Override
    public double getPosition() {
        // Returns milliseconds. A value of -1 means there is no stream yet, which keeps it
        // distinct from a real position of 0.
        return mediaStream != null ? mediaStream.getStreamPosition() * 1000 : -1;
    }

    @Override
    public double getDuration() {
        return mediaStream != null ? mediaStream.getStreamDuration() * 1000 : -1;
    }

    @Override
    public void play() throws IOException {
        mediaStream.resume().setListener(this);
    }

    @Override
    public void pause() throws IOException {
        // Maps pause to the stream's stop. Unlike play, it does nothing before the stream exists.
        if (mediaStream != null) {
            mediaStream.stop();
        }
    }

    @Override
    public void stop() {
        // Only detaches and forgets the pending command; nothing is sent to the receiver. A later
        // IDLE reset then counts as ended in the adapter.
        if (this.mediaCommand != null) {
            this.mediaCommand.setListener(null);
        }
        mediaCommand = null;
    }

    @Override
    public void onCancelled(MediaProtocolCommand command) {
        AppLog.info("RP-ChromeCast", "MediaProtocolCommand " + command.getType() + " was canceled!");
    }

    @Override
    public void onCompleted(MediaProtocolCommand command) {
        // Only LOAD and PLAY completions are acted on. Clearing mediaCommand after LOAD lets the
        // adapter treat a later IDLE as the end of playback.
        String commandType = command.getType();
        AppLog.info("RP-ChromeCast", command.getType());
        if ("LOAD".equals(commandType)) {
            if (this.listener != null) {
                boolean error = command.hasError();
                if (error) {
                    AppLog.error("RP-ChromeCast", "Error while executing load request: " + command.getErrorInfo());
                }
                this.listener.onMuteChanged(error);
            }
            mediaCommand = null;
        }
        if ("PLAY".equals(commandType) && this.listener != null) {
            this.listener.onStopped();
        }
    }

    /**
     * Notifies the listener that the session has ended
     */
    @Override
    public void onSessionEnded(SessionError error) {
        AppLog.debug("RP-ChromeCast", "onSessionEnded called");
        if (this.listener != null) {
            this.listener.onSessionStarted(device);
        }
    }

    /**
     * Notifies the listener that the session could not be started
     */
    @Override
    public void onSessionStartFailed(SessionError error) {
        AppLog.debug("RP-ChromeCast", "onSessionStartFailed called");
        if (this.listener != null) {
            AppLog.error("RP-ChromeCast", error.toString());
            this.listener.onError(new Exception(error != null ? error.toString() : ""));
        }
    }

    @Override
    public void onSessionStarted(ApplicationMetadata result) {
        // Runs after startSession succeeds. The stream must be attached to the session's channel
        // before sendCapabilities, which sends over it.
        ApplicationChannel channel = session.getChannel();
        // Create Media protocol message stream and attach it to session
        mediaStream = new CastMessageStream(new CastMessageStreamAdapter(this));
        channel.attachMessageStream(mediaStream);
        mediaStream.sendCapabilities();
        if (listener != null) {
            listener.onPaused();
        }
    }
}
