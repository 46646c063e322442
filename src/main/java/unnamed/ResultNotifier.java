/*
 * Carries one load result to its callback; ImageLoader posts it to the request's handler, so run
 * executes on that handler's thread.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;

class ResultNotifier
    implements Runnable
{

    ResultNotifier(ImageLoader imageLoader, ImageCallback listener, URL url, Bitmap bitmap, Exception exception)
    {
    	this.imageLoader = imageLoader;
        this.listener = listener;
        this.url = url;
        this.bitmap = bitmap;
        this.exception = exception;
    }

    @Override
    public void run()
    {
        listener.onImageLoaded(url, bitmap, exception);
    }

    final ImageLoader imageLoader;
    final ImageCallback listener;
    final URL url;
    final Bitmap bitmap;
    final Exception exception;
}
