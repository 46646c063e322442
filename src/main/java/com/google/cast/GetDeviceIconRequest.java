/*
 * Fetches a device icon's image through FetchBitmapRequest and wraps the result as a drawable
 * built with the application's resources.
 */
package com.google.cast;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class GetDeviceIconRequest extends FetchBitmapRequest {
    public GetDeviceIconRequest(CastContext castContext, CastDeviceIcon icon) {
        this(castContext, icon, 0, 0);
    }

    public GetDeviceIconRequest(CastContext castContext, CastDeviceIcon icon, int devicePixelWidth, int devicePixelHeight) {
        // A null icon passes a null URL, which the superclass constructor rejects with
        // IllegalArgumentException.
        super(castContext, icon == null ? null : icon.getUrl(), devicePixelWidth, devicePixelHeight);
    }

    public BitmapDrawable getIconDrawable() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(this.mCastContext.getApplicationContext().getResources(), bitmap);
    }
}
