package unnamed;

import android.graphics.Bitmap;

/**
 * Cache entry of the bitmap cache
 */
final class CacheEntry
{
    //
    // Members
    //
    Bitmap bitmap;

    // Width and height of the image
    short width, height;

    // Entry's LRU queue index
    byte listIndex;

    // Entry hints (bit 1: full resolution, bit 2: resampled)
    byte hints;

    // Entry key
    String key;

    // Next pointer in the hash chain
    CacheEntry hashNext;

    // LRU queue links
    CacheEntry previous;
    /**
     * Links within the list named by listIndex; both are null for an entry that is alone in its
     * list.
     */
    CacheEntry next;

    @Override
    public String toString()
    {
        // Byte count as in BitmapCache.sizeOf; requires a non-null bitmap.
        return "   Image(key:" + key + ", width:" + width + ", height:"
                + height + ", hints: " + hints + ", bytes:"
                + (bitmap.getRowBytes() * bitmap.getHeight()) + ")\n";
    }
}
