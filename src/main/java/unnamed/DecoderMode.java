package unnamed;

/**
 * How a transcode decodes its input: chosen for the device, or a given codec path.
 */
public enum DecoderMode {
    AUTO_DETECTED,
    SURFACE,
    BUFFERED
}
