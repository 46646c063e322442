/*
 * Maps numeric and text stream format codes to constants, and codes to MIME types: 1 is HLS, 2 is
 * progressive download, and anything else is unknown.
 */
package unnamed;

public enum StreamFormat {
    UNKNOWN(-1, "unknown"),
    HLS(1, "hls"),
    PROGRESSIVE_DOWNLOAD(2, "progressive_download");

    private int code;
    private String name;

    StreamFormat(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public static StreamFormat fromCode(int code) {
        switch (code) {
        case 1:
            return HLS;
        case 2:
            return PROGRESSIVE_DOWNLOAD;
        default:
            return UNKNOWN;
        }
    }

    /**
     * Matching is exact and case-sensitive; null gives UNKNOWN.
     */
    public static StreamFormat fromName(String name) {
        return "hls".equals(name) ? HLS : "progressive_download".equals(name) ? PROGRESSIVE_DOWNLOAD : UNKNOWN;
    }

    /**
     * Unknown codes fall back to the same type as progressive download.
     */
    public static String getMimeType(int code) {
        switch (code) {
        case 1:
            return "application/x-mpegurl";
        case 2:
            return "video/mp4";
        default:
            return "video/mp4";
        }
    }
}
