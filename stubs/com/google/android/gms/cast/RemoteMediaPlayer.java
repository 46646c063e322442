// Stand-in for Google Play services' com.google.android.gms.cast.RemoteMediaPlayer: the media channel
// to a receiver. With no connected receiver every request ends with a failed status and no media
// status or media info is ever known.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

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
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    private PendingResult<MediaChannelResult> request(GoogleApiClient client) {
        final Status status = client != null && client.isConnected()
                ? new Status(Status.SUCCESS) : new Status(Status.API_NOT_CONNECTED, "GoogleApiClient is not connected");
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return request(client);
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo info, boolean autoplay) {
        return request(client);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        return request(client);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return request(client);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return request(client);
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getApproximateStreamPosition() {
        return 0L;
    }

    public long getStreamDuration() {
        return 0L;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }
}
