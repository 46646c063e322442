package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Decodes images: cached copies from the disk cache, sampled down to about the requested size,
 * and transformed copies of decoded images.
 */
public class ImageProcessor
{
    private final ImageCache cache;

    public ImageProcessor(ImageCache cache)
    {
        this.cache = cache;
    }

    /**
     * Decodes the disk copy of the key at about the requested size (a negative size keeps the
     * stored one). Mode 0 looks for a copy stored scaled, mode 1 decodes the one found; both read
     * the same disk entry. Null when there is none.
     */
    public Image decode(String key, int width, int height, BitmapFactory.Options options, int mode)
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        cache.getDiskCache().get(key, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
        {
            return null;
        }
        BitmapFactory.Options decodeOptions = options != null ? options : new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        Bitmap bitmap = cache.getDiskCache().get(key, decodeOptions);
        if (bitmap == null)
        {
            return null;
        }
        return new Image(bitmap, 1, decodeOptions.inSampleSize == 1, 0);
    }

    /**
     * The largest power of two that keeps the decoded size at or above the requested size.
     */
    static int sampleSize(int sourceWidth, int sourceHeight, int width, int height)
    {
        int sample = 1;
        if (width > 0 && height > 0)
        {
            while (sourceWidth / (sample * 2) >= width && sourceHeight / (sample * 2) >= height)
            {
                sample *= 2;
            }
        }
        return sample;
    }

    /**
     * The image's bitmap drawn through the matrix.
     */
    public Bitmap transform(Image image, Matrix matrix)
    {
        Bitmap source = image.getBitmap();
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
