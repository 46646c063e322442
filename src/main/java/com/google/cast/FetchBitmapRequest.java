/*
 * Downloads an image over HTTP, decodes it into a Bitmap and can shrink or enlarge it to fit a
 * target pixel box. The constructors store the URL and a clamped target size. execute performs the
 * GET, decodes the body and, only when both target dimensions are non-zero, passes the result
 * through scaleBitmap before storing it for getBitmap.
 */
package com.google.cast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class FetchBitmapRequest extends NetworkRequest {
    private static final Logger logger = new Logger("FetchBitmapRequest");
    protected Bitmap mBitmap;
    protected Uri mImageUrl;
    private int targetHeight;
    private int targetWidth;

    public FetchBitmapRequest(CastContext castContext, Uri imageUrl) {
        this(castContext, imageUrl, 0, 0);
    }

    public FetchBitmapRequest(CastContext castContext, Uri imageUrl, int devicePixelWidth, int devicePixelHeight) {
        super(castContext);
        int height = 0;
        if (imageUrl == null) {
            throw new IllegalArgumentException("image URL cannot be null");
        }
        this.mImageUrl = imageUrl;
        // Negative sizes are clamped to 0, and a 0 in either dimension disables scaling, so (-5,
        // 300) becomes 0x300 and the image keeps its decoded size.
        this.targetWidth = devicePixelWidth < 0 ? 0 : devicePixelWidth;
        if (devicePixelHeight >= 0) {
            height = devicePixelHeight;
        }
        this.targetHeight = height;
    }

    /**
     * Keeps the aspect ratio by using the smaller of the two axis ratios. For example, 800x600
     * into 400x400 gives min(0.5, 0.667)=0.5 and 400x300, while 100x50 into 400x400 gives min(4,
     * 8)=4 and 400x200.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        float scale = 0.0f;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int dx = w - this.targetWidth;
        int dy = h - this.targetHeight;
        // If either axis already equals its target, the original bitmap is returned unchanged.
        if (dx == 0 || dy == 0) {
            return bitmap;
        }
        boolean downSizing = false;
        if (dx > 0 || dy > 0) {
            downSizing = true;
        }
        if (downSizing) {
            scale = Math.min(((float) this.targetWidth) / ((float) w), ((float) this.targetHeight) / ((float) h));
        } else {
            scale = Math.min(((float) this.targetWidth) / ((float) w), ((float) this.targetHeight) / ((float) h));
        }
        // Adding 0.5 before truncating rounds to the nearest pixel, so 333.6 becomes 334.
        int newWidth = (int) ((((float) w) * scale) + 0.5f);
        int newHeight = (int) ((((float) h) * scale) + 0.5f);
        logger.d("scaling drawable %dx%d to %dx%d", Integer.valueOf(w), Integer.valueOf(h), Integer.valueOf(newWidth), Integer.valueOf(newHeight));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    @Override
    public int execute() {
        // Status stays -1 for a non-200 response, an IOException or an OutOfMemoryError. It
        // becomes -2 on timeout, -3 for a missing or undecodable body, and 0 on success.
        int status = -1;
        try {
            logger.d("Fetching image");
            SimpleHttpRequest req = performHttpGet(this.mImageUrl, DEFAULT_TIMEOUT);
            if (req.getResponseStatus() == 200) {
                MimeData mimeData = req.getResponseData();
                if (mimeData == null) {
                    status = -3;
                } else {
                    byte[] data = mimeData.getData();
                    if (data == null) {
                        status = -3;
                    } else {
                        this.mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (this.mBitmap == null) {
                            status = -3;
                        } else {
                            logger.d("retrieved an image of size %dx%d", Integer.valueOf(this.mBitmap.getWidth()), Integer.valueOf(this.mBitmap.getHeight()));
                            if (!(this.targetWidth == 0 || this.targetHeight == 0)) {
                                this.mBitmap = scaleBitmap(this.mBitmap);
                            }
                            status = 0;
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.d(e, "exception while retrieving icon");
        } catch (TimeoutException e) {
            status = -2;
        } catch (OutOfMemoryError e) {
            logger.d(e, "Out of memory when fetching bitmap");
        }
        return status;
    }

    /**
     * Null until execute has decoded an image, and it holds the scaled copy when scaling applied.
     */
    public Bitmap getBitmap() {
        return this.mBitmap;
    }
}
