package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * An image.
 *
 */
public final class Image {

    /*
     * Display size: the dimensions used for the interface layout and media positioning
     * Pixel size: the bitmap size, which may be different if the request specified
     *             orientation not be applied
     */

    private Bitmap bitmap;      // null if the image was created from dimensions only
    /**
     * Width and height are raw pixel sizes before orientation; the display getters swap them for
     * orientations 5 to 8.
     */
    private int width;          // bitmap width, pixels
    private int height;         // bitmap height, pixels
    private int orientation;    // EXIF-style orientation value
    private boolean nativeFlag; // image is native size
    private int bitmapId;       // associated bitmap ID

    /* package */ Image(Bitmap bitmap, int orientation, boolean nativeFlag, int bitmapId) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.orientation = orientation;
        this.nativeFlag = nativeFlag;
        this.bitmapId = bitmapId;
    }

    /* package */ Image(int width, int height, int orientation, boolean nativeFlag, int bitmapId) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.nativeFlag = nativeFlag;
        this.bitmapId = bitmapId;
    }

    /**
     * Creates an image for a bitmap without orientation. Display size is same as pixel size.
     */
    public Image(Bitmap b) {
        bitmap = b;
        width = b.getWidth();
        height = b.getHeight();
        orientation = 1;
        nativeFlag = true;
        bitmapId = 0;
    }

    /**
     * Gets the image width for display positioning and
     * layout (accounts for any orientation in the bitmap).
     */
    public int getDisplayWidth() {
        // Orientations 5 to 8 turn the image by 90 or 270 degrees, so width and height swap. Any
        // value outside 1 to 8 is treated as unrotated. For example, a 400x300 bitmap with
        // orientation 6 displays 300 wide.
        return orientation < 5 || orientation > 8 ? width : height;
    }

    /**
     * Gets the image height for display positioning and
     * layout (accounts for any orientation in the bitmap).
     */
    public int getDisplayHeight() {
        return orientation < 5 || orientation > 8 ? height : width;
    }

    /**
     * Get the pixel width of the image.
     */
    public int getRawWidth() {
        return width;
    }

    /**
     * Get the pixel height of the image.
     */
    public int getRawHeight() {
        return height;
    }

    /**
     * Get the orientation of the image.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns true if the image is native size.
     */
    public boolean isNative() {
        return nativeFlag;
    }

    /**
     * Gets the source bitmap.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Get the source bitmap ID associated with this image, if applicable.
     */
    public int getBitmapId() {
        return bitmapId;
    }

    /**
     * Get the transform matrix for applying EXIF orientation to a source image.
     * @return a new matrix scaled and positioned as necessary for the bitmap orientation.
     */
    public Matrix getOrientationMatrix() {
        // Each case rotates or mirrors about the origin, then translates so the result lands back
        // in positive coordinates. The translation uses the unrotated width and height, swapped
        // for the 90/270 cases.
        Matrix m = new Matrix();

        switch (orientation) {
            default: {
                // no matrix transform
                break;
            }
            case 2: {
                // mirror horizontal
                m.postScale(-1, 1);                 // top-left -> top-right
                m.postTranslate(width, 0);
                break;
            }
            case 3: {
                // rotate 180
                m.postRotate(180);                  // top-left -> bottom-right
                m.postTranslate(width, height);
                break;
            }
            case 4: {
                // mirror vertical
                m.postRotate(180);                  // top-left -> bottom-left
                m.postScale(-1, 1);
                m.postTranslate(0, height);
                break;
            }
            // Rotating 90 degrees and then mirroring maps (x,y) to (y,x), which stays in positive
            // coordinates, so no translation is needed.
            case 5: {
                // mirror horizontal and rotate 270 CW
                m.postRotate(90);                   // top-left -> left-top
                m.postScale(-1, 1);
                break;
            }
            case 6: {
                // rotate 90 CW
                m.postRotate(90);                   // top-left -> right-top
                m.postTranslate(height, 0);
                break;
            }
            case 7: {
                // mirror horizontal and rotate 90 CW
                m.postRotate(-90);                  // top-left -> right-bottom
                m.postScale(-1, 1);
                m.postTranslate(height, width);
                break;
            }
            case 8: {
                // rotate 270 CW
                m.postRotate(-90);                   // top-left -> left-bottom
                m.postTranslate(0, width);
                break;
            }
        }

        return m;
    }

    /**
     * Get a scale deficiency measure for each dimension: 0.0 if no scaling is needed
     * to reach the requested size, growing as the required scaling grows.
     * If the requested size is (-1, -1), the deficit would be (0.0, 0.0).
     */
    public PointF getScaleDeficit(int width, int height, int scaleMode) {
        PointF p = getScaleFactors(width, height, scaleMode);
        // Upscaling and downscaling count alike. A factor of 0.5 gives 0.5, a factor of 2 gives 1
        // - 1/2 = 0.5, and a factor of 1 gives 0. A zero-sized image has factors of 0, so its
        // deficit is 1.
        p.x = 1.0f - (p.x < 1.0f ? p.x : 1.0f / p.x);
        p.y = 1.0f - (p.y < 1.0f ? p.y : 1.0f / p.y);
        return p;
    }

    /**
     * Get a matrix that positions and scales the image according to the specified
     * dimensions and scale mode. Negative dimensions disables size rescaling.
     */
    public Matrix getScaleMatrix(int width, int height, int scaleMode) {
        Matrix m = getOrientationMatrix();

        // A negative width or height skips scaling and leaves only the orientation transform.
        if (width >= 0 && height >= 0) {
            PointF p = getScaleFactors(width, height, scaleMode);
            m.postScale(p.x, p.y);
        }

        return m;
    }

    /**
     * Get the scale factors required to scale the image to the specified dimensions.
     * Negative dimensions return a factor of 1.0 (i.e., no transform will happen).
     */
    public PointF getScaleFactors(int width, int height, int scaleMode) {
        // A zero-sized image gives factors of 0 instead of dividing by zero. This is checked
        // before the negative-size test, so it wins even when scaling is disabled.
        if (this.width == 0 || this.height == 0) {
            return new PointF(0.0f, 0.0f);
        }

        if (width < 0 || height < 0) {
            return new PointF(1.0f, 1.0f);  // disables scaling
        }

        int srcWidth = this.width;
        int srcHeight = this.height;

        // swap pixel width/height if image orientation is a 90 or 270 degree rotation
        if (orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8) {
            srcWidth = this.height;
            srcHeight = this.width;
        }

        // compute width/height scale factors
        float scaleX = (float) width / srcWidth;
        float scaleY = (float) height / srcHeight;
        float scale;

        switch (scaleMode) {
            case 1: {
                // fit to size
                scale = Math.min(scaleX, scaleY);
                scaleX = scale;
                scaleY = scale;
                break;
            }
            case 2: {
                // fit to size, cropping if necessary
                scale = Math.max(scaleX, scaleY);
                scaleX = scale;
                scaleY = scale;
                break;
            }
        }

        return new PointF(scaleX, scaleY);
    }

    /* package */ static String getOrientationName(int orientation) {
        String result;

        switch (orientation) {
            case 1: result = "top-left"; break;
            case 2: result = "top-right"; break;
            case 3: result = "bot-right"; break;
            case 4: result = "bot-left"; break;
            case 5: result = "left-top"; break;
            case 6: result = "right-top"; break;
            case 7: result = "right-bot"; break;
            case 8: result = "left-bot"; break;
            default: result = "??"; break;
        }

        return result;
    }

    public String toString() {
        return "Image = {" +
                width + ", " +
                height + ", " +
                getOrientationName(orientation) + ", " +
                (nativeFlag ? "nat:1" : "nat:0") +
                ", bid: " + bitmapId +
                "}\n";
    }
}
