package unnamed;

import com.altarel.util.URL;

/**
 * The parameters of an image load that a view has asked ImageLoader for, kept so that the same
 * load can be cancelled: the URL, the requested size and the scale mode.
 */
public final class ImageRequest {
    public final URL url;
    public final int width;
    public final int height;
    public final int mode;

    public ImageRequest(URL url, int width, int height, int mode) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.mode = mode;
    }
}
