/*
 * Loads bitmaps asynchronously, with a memory cache keyed by the request URL and a disk cache
 * keyed by the provider's resolved URL. load answers from the memory cache at once or queues an
 * ImageRequest2; one worker thread, started in the constructor, takes requests in
 * RequestComparator order, runs decodeRequest and posts each result to the request's handler
 * through ResultNotifier. memoryCache.lock guards closed, the queue changes made by load, cancel
 * and close, and the provider field that close uses to cancel an active load. close stops the
 * worker with a request whose url is null.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;

public final class ImageLoader implements Closeable, Runnable
{
	
	/**
	 * Shared instance built by getInstance and cleared by release.
	 */
	private static ImageLoader instance;
	/**
	 * Indexed by retryCount: decodeRequest passes the entry for the current attempt to the
	 * provider's onRetry, so retryCount must be between 0 and 2 when decodeRequest starts.
	 */
	private static final int [] retryDelaysMs = new int [] { 2000, 3000, 4000 };
	protected static String TAG = "ImageManager";
	
	private BitmapCache memoryCache;
	private DiskCache diskCache;
	private PriorityBlockingQueue<ImageRequest2> requestQueue;
	/**
	 * Set by close; once true, load returns null and queues nothing.
	 */
	private boolean closed;
	private Thread thread;
	private Handler mainHandler;
	/**
	 * The provider of the request the worker is decoding, or null between requests; kept so close
	 * can cancel it.
	 */
	private ImageProvider provider;
	
	private ImageLoader()
	{
		memoryCache = new BitmapCache();
		memoryCache.setMaxSize(BitmapCache.computeCacheSize(0.12f, 0.25f, 4f));
		diskCache = new DiskCache();
		// Opened before the worker starts, so the disk index is loaded before any request can
		// reach it.
		diskCache.open();
		requestQueue = new PriorityBlockingQueue<ImageRequest2>(10, new RequestComparator());
		thread = new Thread(this, "ImageLoader");
		// The worker blocks in take until the first request arrives.
		thread.start();
		
		// Max heap in KB, used only for the log line.
		int size = (int)(Runtime.getRuntime().maxMemory() / 1024);
		AppLog.debug(TAG, String.format(TAG + " ImageCache size %dKB memory size %dKB", memoryCache.getMaxSize() / 1024, size));
		
	}
	
	/**
	 * Computes the target width and height for scaleType, then scales with filtering; scale type 0
	 * or any unlisted value uses width and height as given. Returns null if the final scaling
	 * throws, out-of-memory errors included.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int width, int height, int scaleType)
	{
		float ar = (float)bitmap.getWidth() / bitmap.getHeight();
        Bitmap scaled = null;
        switch(scaleType)
        {
        // Example: a 400×200 bitmap (ar 2) into 100×100 gives 100 < 200, so height becomes
        // ceil(100 / 2) = 50 and the result is 100×50.
        case 1:
            // fit inside the requested box, keeping the aspect ratio
            if(width < (float)height * ar)
                height = (int)Math.ceil((float)width / ar);
            else
                width = (int)Math.ceil((float)height * ar);
            break;
        // Example: 400×200 into 100×100 gives sar 0.25 and tar 0.5, so scale 0.5 and 200×100,
        // which covers the box on both sides.
        case 2:
            // cover the requested box, keeping the aspect ratio
        	float sar = (float)width / bitmap.getWidth();
            float tar = (float)height / bitmap.getHeight();
            float scale = Math.max(sar, tar);
            width = (int)Math.ceil((float)bitmap.getWidth() * scale);
            height = (int)Math.ceil((float)bitmap.getHeight() * scale);
            break;
        // Example: 400×200 into 100×100 gives shrink max(4, 2) = 4 and 100×50; an 80×60 bitmap
        // stays 80×60.
        case 3:
            // only shrink, never enlarge
            if((float)bitmap.getWidth() > (float)width || (float)bitmap.getHeight() > (float)height)
            {
                float shrink = Math.max((float)bitmap.getWidth() / (float)width, (float)bitmap.getHeight() / (float)height);
                width = (int)Math.ceil((float)bitmap.getWidth() / shrink);
                height = (int)Math.ceil((float)bitmap.getHeight() / shrink);
                break;
            } else
            {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                break;
            }
        // Example: 400×200 into 100×100 gives 100/200 = 0.5 ≥ 100/400 = 0.25, so the crop keeps
        // the full height and sx = 100 × 200 / 100 = 200; the 200×200 centre is cut out and scaled
        // to 100×100. dw and dh are capped at the source height or width, so the crop is not
        // enlarged past it.
        case 4:
            // crop the center to the requested aspect ratio
            double sx = 0.0D;
            double sy = 0.0D;
            double dw = 0.0D;
            double dh = 0.0D;
            if((float)height / (float)bitmap.getHeight() >= (float)width / (float)bitmap.getWidth())
            {
                dh = Math.min((float)bitmap.getHeight(), height);
                dw = ((double)width * dh) / (double)height;
                sy = (float)bitmap.getHeight();
                sx = width * (float)bitmap.getHeight() / height;
            } else
            {
                dw = Math.min((float)bitmap.getWidth(), width);
                dh = ((double)height * dw) / (double)width;
                sx = (float)bitmap.getWidth();
                sy = height * sx / width;
            }
            // The crop is centred: its origin is half the source size minus half the crop size, x
            // = 200 − 100 = 100 in the example above.
            bitmap = Bitmap.createBitmap(bitmap, (int)((double)((float)bitmap.getWidth() / 2.0F) - sx / 2D), (int)((double)((float)bitmap.getHeight() / 2.0F) - sy / 2D), (int)sx, (int)sy);
            width = (int)dw;
            height = (int)dh;
            break;
        }
        try
        {
            scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        catch(Throwable t) { }
        return scaled;
	}
	
	/**
	 * Scales src for the request and caches the result under the request URL; the last argument is
	 * 2 when the aspect ratio moved by less than 0.1 and 0 otherwise. Example: 400×200 to 100×50
	 * keeps 2.0 and passes 2; a crop to 100×100 (1.0) passes 0. When scaling fails it returns null
	 * and caches nothing.
	 */
	private Bitmap cacheAndResize(Bitmap src, ImageRequest2 ir)
	{
		Bitmap scaled = scaleBitmap(src, ir.width, ir.height, ir.scaleType);
		if(scaled != null)
		{
			float sar = (float)src.getWidth() / src.getHeight();
            float tar = (float)scaled.getWidth() / scaled.getHeight();
            memoryCache.put(getCacheKey(ir.url), scaled, 1, Math.abs(sar - tar) < 0.1F ? 2 : 0);
		}
		return scaled;
	}
	
	/**
	 * Runs on the worker thread. Tries the memory cache at the requested size, then a full-size
	 * memory copy; picks a provider for the URL and resolves it; on a miss reads the disk cache
	 * under the resolved URL, then has the provider decode, passing the disk cache along. A null
	 * provider or resolved URL, or any throwable from decode, becomes an IOException.
	 */
	private Bitmap decodeRequest(ImageRequest2 ir) throws IOException {
		Bitmap bitmap = null;
        String cacheKey = getCacheKey(ir.url);
        if(!ir.skipCache)
        {
            synchronized(memoryCache.lock)
            {
                bitmap = memoryCache.get(cacheKey, ir.width, ir.height, ir.scaleType);
                if(bitmap == null && ir.width != -1)
                {
                    // derive the requested size from a cached full-size copy
                    bitmap = memoryCache.get(cacheKey, -1, -1, 0);
                    if(bitmap != null)
                        try
                        {
                            // The resized copy goes into the cache but bitmap keeps the full-size
                            // one; the resize step at the end produces the returned result.
                            cacheAndResize(bitmap, ir);
                        }
                        catch(OutOfMemoryError e)
                        {
                            trimMemory();
                        }
                        catch(Exception e) { }
                }
            }
        }
        synchronized(memoryCache.lock)
        {
            // Provider lookup and resolveUrl run even after a memory hit; only the disk read and
            // the decode are skipped then.
            provider = ImageProvider.providerFor(ir.url);
            if(provider != null)
                provider.onRetry(retryDelaysMs[ir.retryCount]);
        }
        if(provider == null)
            throw new IOException("no image provider");
        URL resolvedUrl = provider.resolveUrl(ir.url, ir.width, ir.height);
        if(resolvedUrl == null)
            throw new IOException("no resolved URL");
        // The disk cache is keyed by the resolved URL string, while the memory cache uses the
        // request URL spec.
        String cacheKey1 = resolvedUrl.toString();
        if(resolvedUrl != null)
        {
            if(bitmap == null && !ir.skipCache)
                bitmap = diskCache.get(cacheKey1, createDecodeOptions());
            if(bitmap == null)
            {
                try
                {
                    bitmap = provider.decode(resolvedUrl, createDecodeOptions(), diskCache, cacheKey1, !ir.skipCache);
                }
                catch(Throwable t)
                {
                	// Memory is cleared on any decode failure, since out-of-memory errors arrive
                	// here as throwables.
                	trimMemory();
                    throw new IOException(t);
                }
            }
            // Post-increment: retryCount 0 and 1 pass and are requeued as 1 and 2; at 2 the check
            // fails but still leaves 3, which run treats as exhausted. The request goes back at
            // once, placed by RequestComparator after requests with fewer retries; the delay
            // reaches the provider only through onRetry.
            if(bitmap == null && provider.shouldRetry() && ir.retryCount++ < retryDelaysMs.length - 1)
            {
                requestQueue.put(ir);
                AppLog.debug(TAG, (new StringBuilder()).append("retrying ").append(ir.url).append(" (").append(retryDelaysMs[ir.retryCount]).append(")").toString());
            }
        }
        synchronized(memoryCache.lock)
        {
            // Cleared so close does not cancel a provider that has already finished.
            provider = null;
        }
        if(bitmap != null)
        {
            int sw = bitmap.getWidth();
            int sh = bitmap.getHeight();
            // Resized only when a size was requested and the width or height differs from the
            // decoded ones. Otherwise the bitmap is cached as decoded under the request URL.
            if(ir.width != -1 && (ir.width != sw || ir.height != sh)){
            	 try
                    {
                        if(!ir.skipCache)
                            bitmap = cacheAndResize(bitmap, ir);
                        else
                            bitmap = scaleBitmap(bitmap, ir.width, ir.height, ir.scaleType);
                    }
                    catch(OutOfMemoryError e)
                    {
                        // Memory is cleared and the error rethrown; run wraps it in an Exception
                        // for the callback.
                        trimMemory();
                        throw e;
                    }
            }
            else
            {
                memoryCache.put(cacheKey, bitmap, 1, 1);
            }
        }
        return bitmap;
	}

	private String getCacheKey(URL url)
	{
		return url.getSpec();
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls build only one loader and one worker
	 * thread.
	 */
	public static synchronized ImageLoader getInstance()
	{
		if(instance == null)
			instance = new ImageLoader();
		return instance;
	}
	
	/**
	 * Posted to the request's handler, so the callback runs on that handler's thread; that is the
	 * main looper's handler when load was given none.
	 */
	private void deliverResult(ImageRequest2 ir, Bitmap bitmap, Exception e)
	{
		ImageCallback callback = ir.callback;
        URL url = ir.url;
        ir.callbackHandler.post(new ResultNotifier(this, callback, url, bitmap, e));
	}
	
	/**
	 * After release, the next getInstance builds a fresh loader with a new worker and a reopened
	 * disk cache.
	 */
	public static void release()
	{
		getInstance().close();
		synchronized (ImageLoader.class)
		{
			instance = null;
		}
	}
	
	/**
	 * RGB_565 uses 2 bytes per pixel and no alpha, half the memory of ARGB_8888; dithering softens
	 * the reduced colour depth.
	 */
	private BitmapFactory.Options createDecodeOptions()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = true;
		options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
		return options;
	}
	
	private Handler getHandler()
	{
		 // Created lazily; load and cancel call this while holding memoryCache.lock, so the same
		 // handler instance is reused, which cancel's identity match needs.
		 if(mainHandler == null)
	            mainHandler = new Handler(Looper.getMainLooper());
	        return mainHandler;
	}
	
	private void cancelProviderRequests()
	{
		synchronized(memoryCache.lock)
		{
			if (provider != null){
				ImageProvider localImageProvider = provider;
				localImageProvider.cancel();
			}
		}
	}
	
	/**
	 * Returns a cached bitmap immediately without calling back; otherwise queues a request and
	 * returns null, and the callback gets the result later. A null url returns null with no
	 * callback, and after close nothing is queued. Repeated calls for one URL queue separate
	 * requests. Throws for a null callback or a scaleType outside 0..4.
	 */
	public Bitmap load(URL url, int width, int height, int scaleType, boolean skipCache, Handler callbackHandler, ImageCallback callback)
	{
		if(callback == null)
            throw new NullPointerException();
		if (scaleType < 0 || scaleType > 4)
        {
			throw new IllegalArgumentException();
        }
		if (url == null) 
		{
			return null;
		} else 
		{
			synchronized(memoryCache.lock)
	        {
				String cacheKey = getCacheKey(url);
				if(closed)
	                return null;
				Bitmap cachedBmp = memoryCache.get(cacheKey, width, height, scaleType);
				if(cachedBmp == null)
                {
                    if(callbackHandler == null)
                        callbackHandler = getHandler();
                    requestQueue.put(new ImageRequest2(url, width, height, scaleType, skipCache, callbackHandler, callback));
                }
				return cachedBmp;
	        } 
		}
	}
	
	public Bitmap load(URL url, int width, int height, int scaleType, boolean skipCache,
			ImageCallback callback){
		return load(url, width, height, scaleType, skipCache, null, callback);
	}
	
	/**
	 * -1 × -1 with scale type 0 asks for the decoded size: decodeRequest skips resizing when width
	 * is -1.
	 */
	public Bitmap load(URL url, boolean skipCache, ImageCallback callback){
		return load(url, -1, -1, 0, skipCache, callback);
	}
	
	/**
	 * Removes a still-queued request equal to these arguments; ImageRequest2.equals compares
	 * handler and callback by identity, so they must be the objects given to load, with null
	 * meaning the default handler. A request the worker has already taken is not affected.
	 */
	public void cancel(URL url, int width, int height, int scaleType, boolean skipCache, Handler callbackHandler, ImageCallback callback)
	{
		if (url != null) {
			synchronized(memoryCache.lock)
	        {
			if (requestQueue.size() > 0) 
			{
				if(callbackHandler == null)
                    callbackHandler = getHandler();
                requestQueue.remove(new ImageRequest2(url, width, height, scaleType, skipCache, callbackHandler, callback));
			}
	        } 
		}
	}
	public void cancel(URL url, int width, int height, int scaleType, boolean skipCache, ImageCallback callback){
		cancel(url, width, height, scaleType, skipCache, null, callback);
	}
	
	/**
	 * Clears the memory cache; also called after out-of-memory errors.
	 */
	public void trimMemory()
	{
		memoryCache.clear();
	}
	
	@Override
	public void close() {
		synchronized(memoryCache.lock)
        {
            closed = true;
            requestQueue.clear();
            requestQueue.put(new ImageRequest2(null, -1, -1, 0, false, null, null));
        }
		cancelProviderRequests();
		try
        {
            thread.interrupt();
            thread.join();
        }
        catch(InterruptedException e) { }
        synchronized(memoryCache.lock)
        {
            diskCache.close();
        }
	}

	@Override
	public void run() {
		Exception error = null;
		Bitmap bitmap = null;
		while(true)
        {
			ImageRequest2 request;
			try {
				request = requestQueue.take();
				if (request.url == null) {
					return;
				}
			} catch (InterruptedException e) {
				return;
			}
            error = null;
            try{
            	bitmap = decodeRequest(request);
            }catch(OutOfMemoryError error2){
            	error = new Exception(error2);
            }
            catch(Exception error2){
            	error = error2;
            }
            // failed remote requests with retries left and no error are not reported yet
            if(bitmap == null && error == null && request.remote && request.retryCount < 3)
            	continue;
            deliverResult(request, bitmap, error);
            bitmap = null;
            try
            {
                // A 10 ms pause after each delivery; an interrupt here is ignored and the loop
                // goes back to take.
                Thread.sleep(10L);
                error = null;
                bitmap = null;
            }
            catch(InterruptedException e)
            {
                error = null;
            }
        }
	}
}
