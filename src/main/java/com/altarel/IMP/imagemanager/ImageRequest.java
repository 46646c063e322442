package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

/**
 * An image request.
 *
 */
public final class ImageRequest implements Comparable<ImageRequest> {

    // sequence number, increments once per request
    private static final AtomicInteger SEQUENCE_COUNTER = new AtomicInteger(1);
    // retry delays, in milliseconds
    private static final int[] RETRY_DELAYS_MS = new int[] { 2000, 4000, 8000 };


    private final Context context;
    private final URL url;
    private final int requestedWidth;
    private final int requestedHeight;
    private final int scaleType;
    private final ImageRequestOptions options;
    private ImageRequestListener listener;
    private RequestDispatcher dispatcher;
    private ImageFetcher loader;
    /**
     * retryCount stays at or below 2 under shouldRetry. timeoutCount indexes RETRY_DELAYS_MS.
     */
    private byte retryCount;
    private byte timeoutCount;
    /**
     * canceled, completed and loader are read and written under this object's lock, because
     * cancel can run on another thread.
     */
    private boolean canceled;
    private boolean completed;
    private boolean outOfMemory;
    private final int sequence;
    private final int priority;
    private final String cacheKey;
    private final ImageCache cache;
    private final ImageProcessor decoder;
    private final BitmapFactory.Options decodeOptions;

    /* package */ ImageRequest(
        Context context,
        URL url,
        int requestedWidth,
        int requestedHeight,
        int scaleType,
        ImageRequestOptions options,
        ImageRequestListener listener,
        ImageCache cache,
        ImageProcessor decoder)
    {
        // Origin rank is 0 for local, 1 for cached and 2 for anything else; lower values sort
        // first.
        int typeOrigin = 2;

        if (url.isLocal()) {
            typeOrigin = 0;
        } else if (url.isCached()) {
            typeOrigin = 1;
        }

        this.context = context;
        this.url = url;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        this.scaleType = scaleType;
        this.options = options;
        this.listener = listener;
        this.retryCount = 0;
        this.timeoutCount = 0;
        // The sequence is unique across threads and breaks priority ties in FIFO order.
        this.sequence = SEQUENCE_COUNTER.getAndIncrement();
        // Quality dominates because each quality step is 3 and origin adds only 0 to 2. With the
        // default quality of 50, a local URL gives 150 and a remote one gives 152.
        this.priority = (options.getQuality() * 3) + typeOrigin;
        this.cacheKey = this.getUrl().toKeyString();
        this.cache = cache;
        this.decoder = decoder;
        this.decodeOptions = new BitmapFactory.Options();
        this.decodeOptions.inPurgeable = false;
        this.decodeOptions.inMutable = false;
    }

    /**
     * options, url, cache and decoder are null here, so load() must not run on this form;
     * hasNoUrl() tells it apart.
     */
    ImageRequest(Context context) {
        this.context = context;
        this.url = null;
        this.requestedWidth = -1;
        this.requestedHeight = -1;
        this.scaleType = 1;
        this.options = null;
        this.listener = null;
        this.retryCount = 0;
        this.timeoutCount = 0;
        this.sequence = 0;
        this.priority = 0;

        this.cacheKey = null;
        this.cache = null;
        this.decoder = null;
        this.decodeOptions = null;
    }

    /* package */ int getRetryDelay() {
        // timeoutCount rises only on timeout retries, and at most two retries are allowed, so the
        // index stays in 0 to 2 (2000, 4000, 8000 ms).
        return RETRY_DELAYS_MS[timeoutCount];
    }

    int getRequestedWidth() {
        return requestedWidth;
    }

    int getRequestedHeight() {
        return requestedHeight;
    }

    String getCacheKey() {
        return cacheKey;
    }

    ImageProcessor getDecoder() {
        return decoder;
    }

    BitmapFactory.Options getDecodeOptions() {
        return decodeOptions;
    }

    ImageRequestOptions getOptions() {
        return options;
    }

    void setDispatcher(RequestDispatcher d) {
        dispatcher = d;
    }

    /**
     * Cancel the request. Upon request cancellation a portion of the fetch process
     * may continue executing for a short period, however no completion handler will
     * receive a result (success or failure).
     */
    public void cancel() {
        // After completion this is a no-op. The loader is captured under the lock but cancelled
        // outside it, so loader.cancel() never runs while this request's monitor is held.
        ImageFetcher loader = null;

        synchronized (this) {
            if (completed) {
                return;
            }

            loader = this.loader;
            canceled = true;

            if (Logger.isLoggable("RP-Images", 3)) {
                Logger.debug("RP-Images", "cancel(" + url + ")");
            }
        }

        if (loader != null) {
            loader.cancel();
        }
    }

    public boolean isCompleted() {
        synchronized (this) {
            return completed;
        }
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Returns true if the request isn't initialized with a URL.
     */
    /* package */ boolean hasNoUrl() {
        return url == null;
    }

    /**
     * Loads the requested image and delivers the result, using the
     * calling thread for the completion handler on success or failure.
     *
     * @throws IOException on image loading error.
     */
    void load() throws IOException {

        Image image = null;
        ImageFetcher fetcher = null;

        // Size mode 1 fetches the source info before any decode, so a cached image with a
        // different bitmap ID is dropped.
        int sizeMode = options.getSizeMode();
        boolean cache = options.isCacheWrite();
        boolean readFromCache = options.isCacheRead();

        // Cancellation is sampled at the start, before loading and before delivery, because
        // cancel can run at any point in between.
        boolean canceled;
        synchronized (this) {
            canceled = this.canceled;
        }

        if (canceled) {
            deliverCanceled();
            return;
        }

        // [1] Look up the image in the cache
        Image cachedImage = getCachedImage();
        ImageRequest2 sourceInfo = null;
        image = cachedImage;

        // Check to see if the scaled image decoded from cache
        // can be used to serve this request
        Image validCachedImage = pickCachedImage(cachedImage);
        // The scaled cache variant replaces the plain cached image as the candidate and is decoded
        // again in step 3.
        if (validCachedImage != null) {
            image = validCachedImage;
        }

        // [2] In size mode 1, get the image storage info up front
        if (sizeMode == 1) {
            fetcher = ImageFetcher.forUrl(url);

            sourceInfo = fetcher.getSourceInfo(url, requestedWidth, requestedHeight);
            if (sourceInfo == null) {
                throw new FileNotFoundException(url.toString());
            }

            // The cache may hold multiple images for this URL. Ignore any cache
            // value if it doesn't have the bitmap ID of the source descriptor.

            if (image != null && image.getBitmapId() != sourceInfo.getBitmapId()) {
                image = null;
            }
        }

        // [3] If the scaled cache image was picked, decode it
        if (validCachedImage != null && image == validCachedImage) {
            image = decoder.decode(cacheKey, requestedWidth, requestedHeight, getDecodeOptions(), 1);
        }

        // [4] If the cached decode attempt was unsuccessful,
        // or no cached image was found, fetch from storage
        if (image == null) {
            if (sourceInfo == null) {
                fetcher = ImageFetcher.forUrl(url);
                sourceInfo = fetcher.getSourceInfo(url, requestedWidth, requestedHeight);
                if (sourceInfo == null) {
                    throw new FileNotFoundException(url.toString());
                }
            }

            // The fetcher is published under the lock so cancel can reach it while loadImage
            // runs.
            synchronized (this) {
                canceled = this.canceled;
                loader = fetcher;
            }

            // This reduces to readFromCache || !loader.readsFromCache(). With cache reads off, a
            // fetcher that reads from cache is skipped, the image stays null and an error is
            // delivered.
            if (!canceled && (readFromCache || (!readFromCache && !loader.readsFromCache()))) {
                if (Logger.isLoggable("RP-Images", 4)) {
                    Logger.info("RP-Images", "Request(" + url + ").loadImage(" + sourceInfo + ")");
                }

                image = loader.loadImage(this, sourceInfo, context);
            }
        }

        // [5] Release the loader and deliver the result
        synchronized (this) {
            // The fetcher is cleared so a late cancel does not cancel a finished fetch.
            canceled = this.canceled;
            loader = null;
        }

        if (canceled) {
            deliverCanceled();
        } else if (image != null) {
            // the result counts as cached if it is the image the cache returned
            boolean fromCache = image == cachedImage;
            // Here cache is the local write flag from options, not the ImageCache field it
            // shadows.
            deliverImage(image, fromCache, cache);
        } else {
            // A fetch that ends with no image and no cancel is reported as FileNotFoundException
            // carrying the key string.
            deliverError(new FileNotFoundException(url.toKeyString()));
        }
    }

    /**
     * Fail the request immediately with an exception.
     */
    void fail(Throwable exception) {
        // cancel in case completion handler is interested in current cancellation status
        cancel();

        // clear the canceled flag so the original exception is delivered
        synchronized(this) {
            canceled = false;
        }

        deliverError(exception);
    }

    /**
     * Check to see if the operation should retry, and increment the retry count
     * as a side effect if so.
     */
    boolean shouldRetry(Throwable e) {
        // Allow in-flight requests to complete as canceled
        if (isCanceled()) {
            return false;
        }

        // Give up once the retry limit is reached
        if (retryCount >= 2) {
            return false;
        }

        // outOfMemory was set by the previous call, so a second OutOfMemoryError in a row ends
        // retries.
        if (outOfMemory && e instanceof OutOfMemoryError) {
            // Pinning retryCount at 2 makes every later call also return false at the limit check.
            retryCount = 2;
            return false;
        }

        // Network, file not-found and argument errors are not retried
        if (e instanceof SocketException ||
            e instanceof ImageLoadingException ||
            e instanceof NonRepeatableRequestException ||
            e instanceof NoHttpResponseException ||
            e instanceof ProtocolException ||
            e instanceof UnknownHostException ||
            e instanceof UnknownServiceException ||
            e instanceof UnsupportedEncodingException ||
            e instanceof ConnectException ||
            e instanceof NoRouteToHostException ||
            e instanceof PortUnreachableException ||
            e instanceof SSLException ||
            e instanceof FileNotFoundException ||
            e instanceof NullPointerException ||
            e instanceof IllegalArgumentException ||
            e instanceof IllegalStateException)
        {
            // not worth retrying
            retryCount = 2;
            return false;
        }

        // Retry OutOfMemoryError once
        outOfMemory = e instanceof OutOfMemoryError;

        // Retry timeout errors with pause
        if (e instanceof ConnectTimeoutException ||
            e instanceof ConnectionPoolTimeoutException ||
            e instanceof SocketTimeoutException)
        {
            // Only timeouts advance the delay index, so successive timeout retries wait 4000 and
            // then 8000 ms. Other errors keep the current delay.
            timeoutCount++;
        }

        retryCount++;

        return true;
    }

    /**
     * Options, priority and sequence are not compared, and the listener is compared by identity.
     * url must be non-null on this side.
     */
    public boolean equals(Object o) {
        boolean eq = o instanceof ImageRequest;

        if (eq) {
            ImageRequest r = (ImageRequest) o;

            eq = url.equals(r.url) &&
                 requestedWidth == r.requestedWidth &&
                 requestedHeight == r.requestedHeight &&
                 scaleType == r.scaleType &&
                 listener == r.listener;
        }

        return eq;
    }

    /**
     * Uses the same fields as equals, so equal requests hash alike.
     */
    public int hashCode() {
        int code0 = listener != null ? listener.hashCode() : 0;
        int code1 = url != null ? url.hashCode() : 0;

        return (code0) |
               (code1) |
               (requestedWidth << 7) |
               (requestedHeight << 2) |
               (scaleType << 1);
    }

    public String toString() {
        String s = "ImageRequest = {" +
                "\n seq: " + sequence +
                ", pri: " + priority +
                "\n " + url +
                "\n (" + requestedWidth + ", " + requestedHeight + ")" +
                "\n " + ImageManager.scaleTypeToString(scaleType) +
                "\n retry: " + retryCount +
                "\n}\n";
        return s;
    }

    /**
     * Sort requests by ascending priority value. Priority combines quality
     * and URL origin. Ties are broken using FIFO ordering.
     */
    public int compareTo(ImageRequest r) {
        if (priority < r.priority) {
            return -1;
        } else if (priority > r.priority) {
            return 1;
        }

        return sequence < r.sequence ? -1 : sequence > r.sequence ? 1 : 0;
    }

    // Helper for matching a request requested size
    // or image scaleType to a decoded candidate size.

    private Image pickCachedImage(Image image) {
        // If there is a cached image but no requested size to compare
        // against, or size mode 0, bail out immediately
        if (image != null && (requestedWidth < 0 || requestedHeight < 0 || options.getSizeMode() == 0)) {
            return null;
        }

        // Try to decode a version of the image that was stored as a scaled version
        // of the source image
        Image cachedScaledImage = decoder.decode(cacheKey, requestedWidth, requestedHeight, getDecodeOptions(), 0);
        if (cachedScaledImage == null) {
            return null;
        }

        // If no previously decoded image was cached, return the scaled decoded image
        if (image == null) {
            return cachedScaledImage;
        }

        // Assess the cached image and scaled decoded image to determine if the scaled decoded
        // image provides a better option to serve the request (avoiding the need to resize
        // the image)
        PointF cachedDeficit = image.getScaleDeficit(requestedWidth, requestedHeight, scaleType);
        PointF cachedScaledDeficit = cachedScaledImage.getScaleDeficit(requestedWidth, requestedHeight, scaleType);

        // If the cached image deficit vector is greater than the scaled decoded image deficit vector,
        // the scaled decoded image is a better match to serve the incoming request without needing to
        // be resized
        if (cachedScaledDeficit.x < cachedDeficit.x && cachedScaledDeficit.y < cachedDeficit.y) {
            return cachedScaledImage;
        }

        return null;
    }

    private Image getCachedImage() {
        return cache.getImage(cacheKey, requestedWidth, requestedHeight, 3);
    }

    /**
     * Utility to apply the image matrix to the source, if applicable, and deliver the result on success.
     *
     * @param src the source image
     * @param cached true if the result was retrieved from cache
     * @param cacheResult true if the result should be cached
     */
    private void deliverImage(Image src, boolean cached, boolean cacheResult) {
        // The local named sizeMode holds the fit mode. Mode 1 only shrinks, mode 2 scales both
        // ways, and anything else keeps the native size. For example, a 100x100 source requested
        // at 200x200 stays 100x100 in mode 1 but becomes 200x200 in mode 2.
        int sizeMode = options.getFitMode();
        boolean applyOrientation = options.isApplyOrientation();

        // scaled destination size and position matrix
        Matrix dm = null;

        // scale factor in each direction
        float dmX = 1.0f;
        float dmY = 1.0f;

        Bitmap b = src.getBitmap();
        int orientation = src.getOrientation();
        boolean nativeFlag = src.isNative();
        int bid = src.getBitmapId();

        // Create EXIF-corrected matrix, otherwise an empty matrix
        if (applyOrientation) {
            dm = src.getOrientationMatrix();
        } else {
            dm = new Matrix();
        }

        // Establish desired dimensions
        switch (sizeMode) {
          default: {
              // native
              break;
          }
          case 1: {
              // fit
              PointF p = src.getScaleFactors(requestedWidth, requestedHeight, scaleType);

              // Don't scale to fit if the source image is smaller than requested
              if (p.x < 1.0f || p.y < 1.0f) {
                dmX = p.x;
                dmY = p.y;
              }

              break;
          }
          case 2: {
              // adjust fit matrix for requested scale mode
              PointF p = src.getScaleFactors(requestedWidth, requestedHeight, scaleType);
              dmX = p.x;
              dmY = p.y;
              break;
          }
        }

        int displayWidth = (int)(src.getDisplayWidth() * dmX);
        int displayHeight = (int)(src.getDisplayHeight() * dmY);

        // If the resized source exceeds 2K (out of memory potential), further scale the source
        if (displayWidth > 2048 || displayHeight > 2048) {
            float scaleX = 2048f / displayWidth;
            float scaleY = 2048f / displayHeight;
            float scaleFitFactor = Math.min(scaleX, scaleY);

            dmX = dmX * scaleFitFactor;
            dmY = dmY * scaleFitFactor;
        }

        dm.postScale(dmX, dmY);

        // Apply image matrix, if any
        if (!dm.isIdentity()) {
            int sizeIn = src.getRawWidth() * src.getRawHeight();
            b = dispatcher.transformBitmap(src, dm);
            int sizeOut = b.getWidth() * b.getHeight();

            if (applyOrientation) {
                // After applying orientation, the orientation marker becomes UL; reset
                orientation = 1;
            }

            // The result is no longer the cached image; it is non-native if the pixel size changed
            if (sizeIn != sizeOut) {
                cached = false;
                nativeFlag = false;
            } else {
                cached = false;
            }
        }

        // Save the result with the requested scale factors applied
        if (cacheResult && !cached && !isCanceled()) {
            // Flags come from the requested scale factors even when the fit mode applied none of
            // them. Bit 1 marks native size.
            PointF storeScaleRequest = src.getScaleFactors(requestedWidth, requestedHeight, scaleType);
            int cacheFlags = nativeFlag ? 1 : 0;

            // If the resulting image is scaled equally in each direction, mark the image is scaled to fit
            if( Math.abs( storeScaleRequest.x - storeScaleRequest.y ) < 0.001 ) {
                // Modes 1 and 2 always use equal factors, so they always set this bit.
                cacheFlags |= 2;
            }
       	    cache.putImage(cacheKey, b, orientation, bid, 1, cacheFlags);
        }

        // Have the result, post it back to this thread's handler

        Image result = new Image(b, orientation, nativeFlag, bid);; // guaranteed non-null
        complete(result, null);
    }

    private void deliverCanceled() {
        if (Logger.isLoggable("RP-Images", 3)) {
            Logger.debug("RP-Images", "canceledRequest(" + url + ")");
        }

        complete(null, null);
    }

    private void deliverError(Throwable t) {
        complete(null, t);
    }

    /**
     * Setting completed makes later cancel calls no-ops. A cancel seen here suppresses both
     * result and error, and listener exceptions are caught so they never reach load().
     */
    private void complete(Image image, Throwable t) {
        boolean canceled;

        synchronized (this) {
            canceled = this.canceled;
            completed = true;
        }

        if (canceled) {
            // suppress exception or result for canceled requests
            image = null;
            t = null;
        }

        if (Logger.isLoggable("RP-Images", 4)) {
            if (t == null) {
                Logger.info("RP-Images", "Request[" + (canceled ? "CANCELED" : "DONE") + "]: " + this + " -> " + image);
            } else {
                Logger.error("RP-Images", "Request[" + (canceled ? "CANCELED" : "DONE") + "]: " + this + " -> " + image + ", " + t);
            }
        }

        try {
            listener.imageRequestDidComplete(this, image, t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
