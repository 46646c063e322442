package unnamed;

/**
 * Output size of a transcode: the profile's own size, a fixed size, or the input's size.
 */
public enum ResizeMode {
    FROM_PROFILE(Integer.MIN_VALUE, Integer.MIN_VALUE),
    SIZE_720(1280, 720),
    SIZE_414(736, 414),
    NORESIZE(Integer.MAX_VALUE, Integer.MAX_VALUE);

    private final int width;
    private final int height;

    ResizeMode(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    boolean isFromProfile() {
        return width == Integer.MIN_VALUE && height == Integer.MIN_VALUE;
    }
}
