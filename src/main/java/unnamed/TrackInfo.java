package unnamed;

/**
 * This class describes one track from the RTSP session.
 */
class TrackInfo {
    public String name;
    public int index = 0;
    public int trackType;

    public TrackInfo() {
    }

    /**
     * Type 1 maps to "audio" and 2 to "video"; any other value maps to "unknown".
     */
    public static String typeName(int trackType) {
        switch (trackType) {
            case 1:
                return "audio";

            case 2:
                return "video";

            default:
                return "unknown";
        }
    }
}
