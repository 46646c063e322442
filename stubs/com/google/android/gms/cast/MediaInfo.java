// Stand-in for Google Play services' com.google.android.gms.cast.MediaInfo: what a receiver is asked
// to load.
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * build() below gives back the Builder's own instance, so later setter calls on the Builder change
 * the MediaInfo already built.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;

    private final String contentId;
    private String contentType;
    private int streamType;
    private MediaMetadata metadata;
    private JSONObject customData;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final MediaInfo info;

        /**
         * Any content ID is accepted here, while Play services throw IllegalArgumentException for
         * a null or empty one.
         */
        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
