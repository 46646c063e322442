package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.IMP.ui.application.App;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * The app's image loader: requests run on the dispatcher's loader threads, and results are kept in
 * the memory and disk caches, keyed by URL. Scale types: 1 fit inside the size, 2 fill it
 * (cropping), 3 stretch to it.
 */
public final class ImageManager
{
    private static ImageManager instance;
    private static int references;

    private final Context context;
    private final ImageCache cache;
    private final ImageProcessor processor;
    private final RequestDispatcher dispatcher;

    private ImageManager(Context context)
    {
        this.context = context;
        cache = new ImageCache((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 64L << 20));
        processor = new ImageProcessor(cache);
        dispatcher = new RequestDispatcher(3, processor);
    }

    /**
     * Starts the manager (counted: each initialize is matched by a release).
     */
    public static synchronized void initialize(Context context)
    {
        if (instance == null)
        {
            instance = new ImageManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        references++;
    }

    public static synchronized void release()
    {
        if (references > 0 && --references == 0 && instance != null)
        {
            instance.dispatcher.shutdown();
            instance.cache.close();
            instance = null;
        }
    }

    /**
     * The manager; started for the application if nothing started it yet.
     */
    public static synchronized ImageManager getInstance()
    {
        if (instance == null)
        {
            initialize(App.getInstance());
        }
        return instance;
    }

    private ImageRequest newRequest(URL url, int width, int height, int scaleType, ImageRequestOptions options,
            ImageRequestListener listener)
    {
        return new ImageRequest(context, url, width, height, scaleType,
                options != null ? options : new ImageRequestOptions(), listener, cache, processor);
    }

    /**
     * Loads the image in the background and tells the listener.
     */
    public ImageRequest requestImage(URL url, int width, int height, int scaleType, ImageRequestOptions options,
            ImageRequestListener listener)
    {
        ImageRequest request = newRequest(url, width, height, scaleType, options, listener);
        dispatcher.submit(request);
        return request;
    }

    public ImageRequest submitRequest(URL url, int width, int height, int scaleType, ImageRequestOptions options,
            ImageRequestListener listener)
    {
        return requestImage(url, width, height, scaleType, options, listener);
    }

    public ImageRequest loadImage(URL url, int width, int height, int scaleType, ImageRequestOptions options,
            ImageRequestListener listener)
    {
        return requestImage(url, width, height, scaleType, options, listener);
    }

    public ImageRequest load(URL url, int width, int height, int scaleType, ImageRequestOptions options,
            ImageRequestListener listener)
    {
        return requestImage(url, width, height, scaleType, options, listener);
    }

    public ImageRequest request(URL url, int width, int height, int scaleType, ImageRequestOptions options,
            ImageRequestListener listener)
    {
        return requestImage(url, width, height, scaleType, options, listener);
    }

    /**
     * Loads the image on the calling thread.
     *
     * @throws IOException when it cannot be loaded
     */
    public Image loadImage(URL url, int width, int height, int scaleType, ImageRequestOptions options) throws IOException
    {
        final Image[] result = new Image[1];
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        ImageRequest request = newRequest(url, width, height, scaleType, options, new ImageRequestListener() {
            @Override
            public void imageRequestDidComplete(ImageRequest r, Image image, Throwable error)
            {
                result[0] = image;
                failure[0] = error;
                done.countDown();
            }
        });
        dispatcher.run(request);
        if (failure[0] instanceof IOException)
        {
            throw (IOException) failure[0];
        }
        if (failure[0] != null)
        {
            throw new IOException(failure[0]);
        }
        return result[0];
    }

    /**
     * Prefetches the images into the cache.
     */
    public void requestImages(Collection<URL> urls, int width, int height, int scaleType)
    {
        if (urls != null)
        {
            for (URL url : urls)
            {
                if (url != null)
                {
                    requestImage(url, width, height, scaleType, null, new ImageRequestListener() {
                        @Override
                        public void imageRequestDidComplete(ImageRequest request, Image image, Throwable error)
                        {
                        }
                    });
                }
            }
        }
    }

    /**
     * URL of a thumbnail of the video file at path. The file loader takes the video's snapshot
     * frame, so the frame time and the thumbnail kind only tell the thumbnails
     * of one file apart in the cache.
     */
    public URL urlForVideoFrame(String path, long time, int kind)
    {
        return new URL(URL.fromPath(path).toString() + "?t=" + time + "&k=" + kind);
    }

    /**
     * The cached image of the URL that suits the size, or null; never loads.
     */
    public Image getCachedImage(URL url, int width, int height, int strategy)
    {
        return url != null ? cache.getImage(url.toKeyString(), width, height, strategy) : null;
    }

    public Image findCachedImage(URL url, int width, int height, int strategy)
    {
        return getCachedImage(url, width, height, strategy);
    }

    public Image lookupImage(URL url, int width, int height, int strategy)
    {
        return getCachedImage(url, width, height, strategy);
    }

    public void cancelRequest(ImageRequest request)
    {
        if (request != null)
        {
            request.cancel();
        }
    }

    public void cancel(ImageRequest request)
    {
        cancelRequest(request);
    }

    public void cancelPendingRequests()
    {
        dispatcher.cancelPending();
    }

    /**
     * Holds new loads back until resumeLoading (for example while a list scrolls).
     */
    public void pauseLoading()
    {
        dispatcher.setPaused(true);
    }

    public void resumeLoading()
    {
        dispatcher.setPaused(false);
    }

    /**
     * Drops the images kept in memory; the disk copies stay.
     */
    public void trimMemory()
    {
        cache.clearMemory();
    }

    public static String scaleTypeToString(int scaleType)
    {
        switch (scaleType)
        {
            case 1:
                return "fit";
            case 2:
                return "fill";
            case 3:
                return "stretch";
            default:
                return "scale(" + scaleType + ")";
        }
    }

    /**
     * The name of an image made in the app (a saved stickered photo), camera style from the time it
     * was made: IMG_20261215_045300. The image itself does not change the name.
     */
    public static String generateName(Object image, long time)
    {
        return new java.text.SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date(time));
    }
}
