package com.altarel.IMP.device.cloud;

import java.util.Locale;

/**
 * The library's codes for a cloud record's media_type (MediaItem's bits: 0x10000 photo, 0x8000 a
 * plain video, 4 other media) and for its source (where it was uploaded from; 0 unknown).
 */
public final class MediaTypes {

    private MediaTypes() {
    }

    public static int mediaTypeFromString(String mediaType) {
        String t = mediaType == null ? "" : mediaType.toLowerCase(Locale.US);
        switch (t) {
            case "photo":
            case "image":
                return 0x10000;
            case "video":
                return 0x8000;
            default:
                return 4;
        }
    }

    public static int sourceTypeFromString(String source) {
        String s = source == null ? "" : source.toLowerCase(Locale.US);
        switch (s) {
            case "camera":
            case "mobile":
                return 1;
            case "pc":
            case "desktop":
                return 2;
            case "web":
                return 3;
            case "facebook":
                return 4;
            case "dropbox":
                return 5;
            default:
                return 0;
        }
    }
}
