/*
 * Holds one queued load: its arguments, whether its URL is remote, how many retries it has used
 * and a creation sequence number. RequestComparator orders the queue by remote, retryCount and
 * sequence, while equals and hashCode use only the load arguments so cancel can find a queued
 * request.
 */
package unnamed;

import com.altarel.util.URL;

import android.os.Handler;

final class ImageRequest2
{
	
	URL url;
	int width;
	int height;
	int scaleType;
	boolean skipCache;
	Handler callbackHandler;
	ImageCallback callback;
	boolean remote;
	int retryCount;
	int sequence;
    /**
     * Shared by all requests; ImageLoader builds each request while holding memoryCache.lock, and
     * the lookup request built by cancel also takes a number.
     */
    private static int sequenceCounter = 0;
    
	public ImageRequest2(URL url, int width, int height, int scaleType, boolean skipCache,
			Handler callbackHandler, ImageCallback callback)
	{
		this.url = url;
		this.width = width;
		this.height = height;
		this.scaleType = scaleType;
		this.skipCache = skipCache;
		this.callbackHandler = callbackHandler;
		this.callback = callback;
		remote = ImageProvider.isRemote(url);
		retryCount = 0;
		sequence = sequenceCounter++;
	}
	
	@Override
	public boolean equals(Object other)
	{
		// remote, retryCount and sequence are left out, so a retried request still equals the one
		// cancel builds from the same arguments.
		if(other instanceof ImageRequest2)
        {
            ImageRequest2 ir = (ImageRequest2)other;
            return url.equals(ir.url) && width == ir.width && height == ir.height && scaleType == ir.scaleType && skipCache == ir.skipCache && callbackHandler == ir.callbackHandler && callback == ir.callback;
        } else
        {
            return false;
        }
	}
	
	@Override
	public int hashCode()
	{
		// Uses only fields that equals compares, so equal requests get equal hashes.
		int h = callbackHandler == null ? 0 : callbackHandler.hashCode();
        int h1 = callback == null ? 0 : callback.hashCode();
        int h2 = url == null ? 0 : url.hashCode();
        int h3 = skipCache ? 1 : 0;
        return h | (h2 | width << 7 | height << 2 | scaleType << 1) | h1 | h3;
	}
}
