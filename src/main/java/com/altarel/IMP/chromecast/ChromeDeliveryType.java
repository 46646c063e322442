/*
 * Converts Cast delivery types between numeric codes and lowercase names, and picks the MIME type
 * for a code.
 */
package com.altarel.IMP.chromecast;

/**
 * List of video streaming options available on Chromecast.
 *
 */
public enum ChromeDeliveryType {
    UNKNOWN(-1, "unknown"),
    HLS(1, "hls"),
    PROGRESSIVE_DOWNLOAD(2, "progressive_download");

    private int mCode;
    private String mName;

    ChromeDeliveryType(int code, String name) {
        mCode = code;
        mName = name;
    }

    public static ChromeDeliveryType fromCode(int code) {
        // Codes 1 and 2 map to their types; any other code, including UNKNOWN's own -1, gives
        // UNKNOWN.
        switch (code) {
            case 1:
                return HLS;
            case 2:
                return PROGRESSIVE_DOWNLOAD;
        }

        return UNKNOWN;
    }

    public static ChromeDeliveryType fromName(String name) {
        // Matching is exact and case-sensitive, so null or "HLS" gives UNKNOWN.
        if (HLS.mName.equals(name)) {
            return HLS;
        } else if (PROGRESSIVE_DOWNLOAD.mName.equals(name)) {
            return PROGRESSIVE_DOWNLOAD;
        }

        return UNKNOWN;
    }

    public static String getMimeType(int code) {
        // Only the HLS code 1 changes the type; code 2, -1 and any other value get video/mp4.
        String mimeType = "video/mp4";

        if (code == HLS.mCode) {
            mimeType = "application/x-mpegurl";
        }

        return mimeType;
    }
}
