/*
 * Loads an upload's artwork URL through ImageLoader and passes the bitmap to onBitmapLoaded. A
 * bitmap reaches it directly when load returns one, or through onImageLoaded acting as the
 * ImageCallback. The base onBitmapLoaded does nothing; ImageLoadCallback overrides it.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;

//
// Loads the artwork image of an upload and reports the bitmap.
//
public class ImageLoadTask implements Runnable, ImageCallback {
    final BaseUploadTransfer upload;     // callback
    
    private URL url;

    public ImageLoadTask(BaseUploadTransfer uploadTask, URL album) {
	this.upload = uploadTask;
        url = album;
    }
    
    // for derived classes
    public void onBitmapLoaded(Bitmap bitmap) {
    }

    // implement ImageCallback interface
    @Override
    public void onImageLoaded(URL url, Bitmap image, Exception error) {
	AppLog.debug("RP-Transfer", "imageManagerDidLoadImage " + url);

	// Errors and null images are dropped, so onBitmapLoaded is never called with null from here.
	if (error != null)
	    return;

	if (image != null) {
	    onBitmapLoaded(image);
	}
    }

    @Override
    public void run() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // A non-null result is delivered at once; otherwise only onImageLoaded can deliver the
        // bitmap.
        Bitmap bitmap = imageLoader.load(url, false, this);

        if (bitmap != null) {
            onBitmapLoaded(bitmap);
        }
    }
}
