package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A base class for classes that providers bitmaps for image requests.
 *
 */
public abstract class ImageProvider {

    protected ImageProvider() {
    }

    /**
     * Creates an instance of a concrete bitmap provider that supports the given URL.
     *
     * @param url  A URL for which to create a provider.
     * @return     An instance of a {@code ImageProvider} subclass, or null if none matches.
     */
    public static ImageProvider providerFor(URL url) {
        // Each call builds a new provider, so per-request state such as CloudProvider's resolved
        // URL starts empty. Returns null when nothing matches.
        ImageProvider provider = null;
        String scheme = url.getScheme();
        // File URLs are matched before any scheme test.
        if (url.isFile()) {
            provider = new VideoThumbnailLoader();
        } else if (url.isResource()) {
            provider = new ResourceBitmapLoader();
        } else if (scheme.equals("cloud") ||
                scheme.equals("pchub") ||
                scheme.equals("nimbus")) {
            // These schemes are matched before isNetwork(), so they get CloudProvider rather than
            // its HttpBitmapLoader parent.
            provider = new CloudProvider();
        } else if (url.isNetwork()) {
            provider = new HttpBitmapLoader();
        } else if (scheme.equals("media-store")) {
            provider = new MediaStoreProvider();
        }
        return provider;
    }

    /**
     * Determines whether a URL points to a remote network resource.
     *
     * @param url  A URL whose status as a remote resource should be determined.
     * @return     true if the URL points to a remote resource and false otherwise.
     */
    public static boolean isRemote(URL url) {
        // A null URL counts as local, which matters because ImageLoader.close() builds a request
        // with one.
        if (url != null) {
            if (url.isNetwork()) {
                return true;
            } else {
                String scheme = url.getScheme();
                // This scheme list must match providerFor. A cloud request not seen as remote
                // loses remote ordering and the retry wait in the loader's run loop.
                if (scheme.equals("cloud") ||
                        scheme.equals("pchub") ||
                        scheme.equals("nimbus")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Resolves the actual URL from which a bitmap can be loaded from the request URL and
     * desired bitmap dimensions.
     * 
     * @param requestUrl  A request URL.
     * @param width       The desired bitmap width.
     * @param height      The desired bitmap height.
     * @return            A URL from which the bitmap can be loaded.
     */
    public abstract URL resolveUrl(URL requestUrl, int width, int height);
    
    /**
     * Loads (decodes) a bitmap from which can be loaded from the speified URL.
     * 
     * @param url         A URL from which the bitmap can be loaded.
     * @param options     An instance of {@code BitmapFactory.Options} which can be used
     *                    to specify options such as preferred bitmap configuration for
     *                    the decoded bitmap.
     * @param diskCache   A disk cache instance that can be used for intermediate storage
     *                    of the bitmap data or image resources. 
     * @param cacheKey    The disk cache key under which all necessary resources required
     *                    for bitmap decoding should be stored.
     * @param filtered    {@code true} unless the request skips the cache.
     * @return            The decoded bitmap.
     */
    public abstract Bitmap decode(URL url, BitmapFactory.Options options,
            DiskCache diskCache, String cacheKey, boolean filtered);
    
    /**
     * Tells whether this provider supports automatic retries in case bitmap loading fails.
     * 
     * @return true if automatic retries are supported and false otherwise.
     */
    public boolean shouldRetry() { return false; }

    /**
     * Called to notify this provider of the delay for the current bitmap loading
     * attempt. Provider implementation can override this method in order to
     * implement different retry behaviors.
     * @param retryDelayMs  The delay in milliseconds upon which to base the
     *                      next retry request.
     */
    public void onRetry(int retryDelayMs) {
        // Do nothing for the default implementation.
    }

    /**
     * Called to notify this provider that any outstanding request by this object should be
     * cancelled.
     */
    public void cancel() {
        // Do nothing for the default implementation.
    }
    
}
