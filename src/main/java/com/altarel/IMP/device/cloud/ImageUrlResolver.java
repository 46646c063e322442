package com.altarel.IMP.device.cloud;

import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.util.URL;

/**
 * Turns a cloud item's image URL into the request the image loader runs: a sized thumbnail from the
 * cloud's image service (width and height asked through the query), the original when rendering
 * full size.
 */
public final class ImageUrlResolver {

    private ImageUrlResolver() {
    }

    /** Receives the URL the image loader reads. */
    public interface ResolveListener {
        void onResolved(URL imageUrl);
    }

    /**
     * Resolves a stored image address (a person's picture) to the URL the image loader reads, full
     * size, and hands it to listener on the calling thread.
     */
    public static void resolve(String imageUrl, ResolveListener listener) {
        ImageRequest2 request = resolve(imageUrl != null ? new URL(imageUrl) : null, 0, 0, true, null, 0, null, false);
        listener.onResolved(request.getUrl());
    }

    public static ImageRequest2 resolve(URL imageUrl, int width, int height, boolean rendering, String address,
            int deviceType, String deviceId, boolean thumbnail) {
        if (imageUrl == null) {
            return new ImageRequest2(null, 0, false);
        }
        String url = imageUrl.toString();
        if (!rendering && width > 0 && height > 0) {
            url += (url.contains("?") ? "&" : "?") + "w=" + width + "&h=" + height;
        }
        return new ImageRequest2(new URL(url), deviceType, rendering);
    }
}
