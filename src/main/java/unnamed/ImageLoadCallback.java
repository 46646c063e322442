/*
 * Passes the bitmap from ImageLoadTask to the owning upload's cacheBitmap, logging any exception
 * instead of letting it escape the loader.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;

//
// Image load callback that hands the loaded bitmap to the upload.
//

class ImageLoadCallback extends ImageLoadTask {
    final BaseUploadTransfer upload;

    /*package*/ ImageLoadCallback(BaseUploadTransfer upload, URL url) {
        super(upload, url);
	this.upload = upload;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
	try {
	    AppLog.debug("RP-Transfer", "got image " + bitmap);
	    upload.cacheBitmap(bitmap);
	} catch(Exception e) {
	    AppLog.error("RP-Transfer","imageLoaded exception; "
			 + "this could be happening only at close time");
	}
    }
}
