package unnamed;

/**
 * The parameters of an image load that a view has asked ImageLoader for, kept so that the same
 * load can be cancelled: the URL, the requested size and the scale mode.
 */
public final class ImageRequest {
    public final Url url;
    public final int width;
    public final int height;
    public final int mode;

    public ImageRequest(Url url, int width, int height, int mode) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.mode = mode;
    }
}
