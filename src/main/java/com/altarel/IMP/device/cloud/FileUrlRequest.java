package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.pcmobile.DeviceInfo;

/**
 * A request for the playback or download URL of one file: the file (its id and the device that
 * owns it, whose token signs the request), the kind of URL and a bitrate limit.
 */
public class FileUrlRequest {

    /** The file a URL is asked for. */
    public static class Entry {
        private final String id;
        private final DeviceInfo owner;

        public Entry(String id, DeviceInfo owner) {
            this.id = id;
            this.owner = owner;
        }

        public String getId() {
            return id;
        }

        public DeviceInfo getOwner() {
            return owner;
        }
    }

    public final Entry entry;
    public HttpClientBase.RequestType requestType;
    public int maxBitrate;

    public FileUrlRequest(Entry entry, HttpClientBase.RequestType requestType, int maxBitrate) {
        this.entry = entry;
        this.requestType = requestType;
        this.maxBitrate = maxBitrate;
    }
}
