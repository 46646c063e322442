// Stand-in for Google Play services' com.google.android.gms.cast.RemoteMediaPlayer: the media
// channel to a receiver (CastReceiverDevice). Requests go to the receiver of the client's
// connection; the receiver's MEDIA_STATUS messages on the media namespace (registered with
// Cast.CastApi.setMessageReceivedCallbacks) update the player state and position the player
// reports. Without a connected client every request ends with a failed status.
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_PLAY = 1;

    public interface MediaChannelResult extends Result {
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    private MediaStatus mediaStatus;
    private MediaInfo mediaInfo;
    private long position;
    private long positionAt;
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    public String getNamespace() {
        return CastReceiverDevice.MEDIA_NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    static MediaChannelResult channelResult(final Status status) {
        return new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        };
    }

    private static PendingResult<MediaChannelResult> answer(boolean done) {
        return new PendingResult<MediaChannelResult>(channelResult(done ? new Status(Status.SUCCESS)
                : new Status(Status.API_NOT_CONNECTED, "GoogleApiClient is not connected")));
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
        if (connection != null) {
            connection.receiver.sendStatus(connection);
        }
        return answer(connection != null);
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo info, boolean autoplay) {
        CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
        if (connection == null) {
            return answer(false);
        }
        // The info is kept as the sender passed it and an empty status leaves it set, while Play
        // services take the media info from the receiver's latest status.
        mediaInfo = info;
        PendingResult<MediaChannelResult> result = new PendingResult<MediaChannelResult>();
        connection.receiver.load(info, autoplay, result);
        return result;
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
        // The result here is final at once when the receiver accepts, while Play services complete
        // it only when the receiver answers the request.
        return answer(connection != null && connection.receiver.seek(position, resumeState));
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
        return answer(connection != null && connection.receiver.play());
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        CastReceiverDevice.Connection connection = CastReceiverDevice.of(client);
        return answer(connection != null && connection.receiver.pause());
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** The position of the last status, moved on by the time since while playing. */
    public long getApproximateStreamPosition() {
        if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            return position + SystemClock.elapsedRealtime() - positionAt;
        }
        return position;
    }

    public long getStreamDuration() {
        // Always 0 here, even with media loaded, while Play services give the duration of the
        // loaded media.
        return 0L;
    }

    /** The receiver's media status: no entry while nothing is loaded. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (!"MEDIA_STATUS".equals(json.optString("type"))) {
                return;
            }
            JSONArray status = json.getJSONArray("status");
            if (status.length() == 0) {
                mediaStatus = null;
                position = 0;
            } else {
                mediaStatus = new MediaStatus(status.getJSONObject(0).getInt("playerState"));
                position = status.getJSONObject(0).getLong("currentTime");
            }
            positionAt = SystemClock.elapsedRealtime();
        } catch (JSONException e) {
            return;
        }
        if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
        if (metadataListener != null) {
            // Called after every parsed status here, while Play services call it only when the
            // media's metadata changes.
            metadataListener.onMetadataUpdated();
        }
    }
}
