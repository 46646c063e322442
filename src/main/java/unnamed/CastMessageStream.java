/*
 * Extends the com.google.cast media protocol stream so each status update becomes listener events.
 * On every onStatusUpdated it shows the position and duration. It then compares the content,
 * volume and player state with the values kept from the previous update and reports only changes.
 * loadContent clears the stored state, so a new load is not judged against the old media. It also
 * sends two custom JSON messages: a capabilities announcement and a disconnect intent.
 */
package unnamed;

import android.content.res.Resources;

import com.google.cast.ContentMetadata;
import com.google.cast.MediaProtocolCommand;
import com.google.cast.MediaProtocolMessageStream;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class CastMessageStream extends MediaProtocolMessageStream {
    private CastMessageStreamListener listener = null;
    /**
     * True until the first non-null content is reported. It is passed along so the listener can
     * tell the initial content from later changes.
     */
    private boolean firstUpdate = true;
    /**
     * State seen at the previous status update. It is null after construction or resetState, which
     * makes the next PLAYING or STOPPED count as a change.
     */
    private PlayerState lastState;
    private ChromeContentInfo currentContent;
    /**
     * Starts at 0.0, so the first reading that differs from zero by more than 0.001 is reported.
     */
    private double lastVolume = 0.0;

    CastMessageStream(CastMessageStreamListener listener) {
        this.listener = listener;
    }

    private void checkContentChange() {
        try {
            ChromeContentInfo newMedia = ChromeContentInfo.fromJson(getContentInfo());
            // Uses ChromeContentInfo.equals, so repeated updates with the same media do not notify
            // again. A switch to no content reports null once, because currentContent then becomes
            // null.
            if (newMedia != null && !newMedia.equals(this.currentContent)) {
                this.currentContent = newMedia;
                listener.onContentChanged(newMedia, firstUpdate);
                this.firstUpdate = false;
            } else if (newMedia == null && this.currentContent != null) {
                this.currentContent = null;
                listener.onContentChanged(null, firstUpdate);
            }
        } catch (JSONException je) {
            AppLog.warning("RP-ChromeCast", "Unable to get the new Content Info", je);
        }
    }

    private void checkVolumeChange() {
        double newVolume = getVolume();
        // Differences of 0.001 or less are ignored. For example, 0.5 to 0.5005 is not reported,
        // while 0.5 to 0.51 is reported and becomes the new baseline.
        if (Math.abs(newVolume - this.lastVolume) > 0.001) {
            listener.onVolumeChanged(newVolume);
            this.lastVolume = newVolume;
        }
    }

    private JSONObject createDisconnectIntent() throws JSONException {
        JSONObject disconnectObject = new JSONObject();
        disconnectObject.put("disconnect_intent", true);
        return disconnectObject;
    }

    public MediaProtocolCommand loadContent(String url, ContentMetadata metadata,
                                            boolean needsAuth) throws IOException {
        // Clearing lastState first means the new media's first PLAYING or STOPPED is reported,
        // even when the old media was already in that state.
        resetState();
        return super.loadMedia(url, metadata, needsAuth);
    }

    public void resetState() {
        AppLog.error("RP-ChromeCast", "I have restarted the state");
        this.lastState = null;
    }

    public void disconnect() {
        JSONObject disconnectJson = new JSONObject();
        try {
            disconnectJson.put("type", "DISCONNECT_INTENT");
            this.sendMessage(disconnectJson);
        } catch (Exception e) {
            AppLog.error("RP-ChromeCast", "Disconnecting the message stream failed!");
        }
    }

    public void sendCapabilities() {
        JSONObject capabilitiesJson = new JSONObject();
        try {
            capabilitiesJson.put("type", "CAPABILITIES");
            // Nests {"disconnect_intent": true} under the capabilities key of a CAPABILITIES
            // message.
            capabilitiesJson.put("capabilities", createDisconnectIntent());
            this.sendMessage(capabilitiesJson);
        } catch (Exception e) {
            AppLog.error("RP-ChromeCast", "Disconnecting the message stream failed!");
        }
    }

    @Override
    protected void onStatusUpdated() {
        super.onStatusUpdated();

        String msg;

        // The stream reports seconds. Multiplying by 1000 and rounding up gives milliseconds, so
        // 12.3401 s becomes 12341 ms.
        long length = (long) Math.ceil(getStreamDuration() * 1000);
        String lengthStr = AppUtils.formatDuration(length);
        long position = (long) Math.ceil(getStreamPosition() * 1000);
        String positionStr = AppUtils.formatDuration(position);

        Resources res = App.getInstance().getResources();
        msg = String.format(res.getString(R.string.cdvc_times),
                positionStr, lengthStr);

        // Shown through the controller singleton on every status update, even when nothing
        // changed.
        ChromeController.getInstance().showMessage(msg);

        checkContentChange();
        checkVolumeChange();

        PlayerState newState = getPlayerState();
        AppLog.verbose("RP-ChromeCast", "Current state: " + this.lastState + " newState: " + newState);
        // STOPPED or PLAYING followed by IDLE reports a reset. Entering STOPPED or PLAYING from
        // any other state, including null, reports a state change. Anything else, such as staying
        // in PLAYING, reports nothing.
        if ((this.lastState == PlayerState.STOPPED || this.lastState == PlayerState.PLAYING) &&
                newState == PlayerState.IDLE && this.listener != null) {
            // Reset the state change
            this.listener.onStateReset();
        } else if (newState == PlayerState.STOPPED && this.lastState != PlayerState.STOPPED) {
            this.listener.onPlayerStateChanged(newState);
        } else if (newState == PlayerState.PLAYING &&
                this.lastState != PlayerState.PLAYING) {
            this.listener.onPlayerStateChanged(newState);
        }
        // Stored after the checks, so the next update compares against this one.
        this.lastState = newState;
    }

}
