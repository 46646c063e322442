package com.altarel.IMP.device.cloud;

import java.util.Locale;

/**
 * The library's codes for a cloud record's media_type (1 photo, 2 video, 4 other media, as the
 * library counts them) and for its source (where it was uploaded from; 0 unknown).
 */
public final class MediaTypes {

    private MediaTypes() {
    }

    public static int mediaTypeFromString(String mediaType) {
        String t = mediaType == null ? "" : mediaType.toLowerCase(Locale.US);
        switch (t) {
            case "photo":
            case "image":
                return 1;
            case "video":
                return 2;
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
