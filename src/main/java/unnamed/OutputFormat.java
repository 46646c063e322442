package unnamed;

/**
 * Container written by a transcode of the older generation.
 */
public enum OutputFormat {
    FORMAT_MP4_NON_PROGRESSIVE,
    FORMAT_MP4_PROGRESSIVE,
    FORMAT_HLS,
    FORMAT_TS
}
