// Stand-in for the old Cast SDK's com.google.cast.MediaProtocolMessageStream: the RAMP media
// protocol on a message stream. Commands are sent as JSON messages; the receiver's status messages
// update the player state, position, duration, volume and content info.
package com.google.cast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends media commands as JSON messages on the "ramp" namespace, stamping each with its type and a
 * command id that counts up from 1 per stream. It also keeps the player state, position, duration,
 * volume and content info from the last status message, with fields missing from that status read
 * as 0 or null, and calls onStatusUpdated after each one.
 */
public abstract class MediaProtocolMessageStream extends MessageStream {
    public enum PlayerState {
        IDLE, PLAYING, STOPPED
    }

    private long nextCommandId = 1;
    private PlayerState playerState = PlayerState.IDLE;
    private double streamPosition;
    private double streamDuration;
    private double volume;
    private JSONObject contentInfo;

    protected MediaProtocolMessageStream() {
        super("ramp");
    }

    private MediaProtocolCommand send(String type, JSONObject body) throws IOException {
        MediaProtocolCommand command = new MediaProtocolCommand(nextCommandId++, type);
        try {
            body.put("type", type);
            body.put("cmd_id", command.getCommandId());
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        sendMessage(body);
        return command;
    }

    public final MediaProtocolCommand loadMedia(String url, ContentMetadata metadata, boolean autoplay) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("src", url);
            body.put("autoplay", autoplay);
            if (metadata != null) {
                body.put("title", metadata.getTitle());
                if (metadata.getImageUrl() != null) {
                    body.put("image_url", metadata.getImageUrl().toString());
                }
                body.put("content_info", metadata.getContentInfo());
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        return send(MediaProtocolCommand.TYPE_LOAD, body);
    }

    public final MediaProtocolCommand playFrom(double position) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("position", position);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        return send(MediaProtocolCommand.TYPE_PLAY, body);
    }

    public final MediaProtocolCommand resume() throws IOException {
        return send(MediaProtocolCommand.TYPE_PLAY, new JSONObject());
    }

    public final MediaProtocolCommand stop() throws IOException {
        return send(MediaProtocolCommand.TYPE_STOP, new JSONObject());
    }

    public final MediaProtocolCommand setVolume(double newVolume) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("volume", newVolume);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        return send(MediaProtocolCommand.TYPE_VOLUME, body);
    }

    public final PlayerState getPlayerState() {
        return playerState;
    }

    public final double getStreamPosition() {
        return streamPosition;
    }

    public final double getStreamDuration() {
        return streamDuration;
    }

    public final double getVolume() {
        return volume;
    }

    public final JSONObject getContentInfo() {
        return contentInfo;
    }

    /** Called after a status message from the receiver has been applied. */
    protected void onStatusUpdated() {
    }

    @Override
    protected final void onMessageReceived(JSONObject message) {
        JSONObject status = message.optJSONObject("status");
        if (status == null) {
            return;
        }
        int state = status.optInt("state", 0);
        playerState = state == 2 ? PlayerState.PLAYING : (state == 1 ? PlayerState.STOPPED : PlayerState.IDLE);
        streamPosition = status.optDouble("current_time", 0.0);
        streamDuration = status.optDouble("duration", 0.0);
        volume = status.optDouble("volume", 0.0);
        contentInfo = status.optJSONObject("content_info");
        onStatusUpdated();
    }
}
