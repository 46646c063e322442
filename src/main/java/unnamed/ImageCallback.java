/*
 * Receives each load result; bitmap and exception may both be null.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;

public interface ImageCallback
{
	void onImageLoaded(URL urlRequested, Bitmap bitmap, Exception exception);
}
