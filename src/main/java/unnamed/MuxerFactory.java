package unnamed;

/**
 * The transcode profiles of the older generation: output size and bitrate. The ordinal is what
 * the settings store.
 */
public enum MuxerFactory {
    STANDARD(864, 486, 1536 * 1024),
    ENHANCED(896, 504, 3584 * 1024),
    HD720(1280, 720, 9 * 1024 * 1024),
    HD1080P(1920, 1080, 36 * 1024 * 1024),
    NOCOMPRESS(Integer.MAX_VALUE, Integer.MAX_VALUE, 36 * 1024 * 1024);

    private final int width;
    private final int height;
    private int bitrate;
    private ResizeMode resizeMode = ResizeMode.FROM_PROFILE;

    MuxerFactory(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setResizeMode(ResizeMode resizeMode) {
        this.resizeMode = resizeMode;
    }

    /** Width of the output: the profile's, or the resize mode's when one is set. */
    public int getTargetWidth() {
        return resizeMode.isFromProfile() ? width : resizeMode.getWidth();
    }
}
