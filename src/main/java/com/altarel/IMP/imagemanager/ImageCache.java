package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;

import java.util.HashMap;

import unnamed.BitmapCache;
import unnamed.DiskCache;

/**
 * Two-level image cache: decoded bitmaps in memory (BitmapCache, LRU by size) and their PNG copies
 * on disk (DiskCache, indexed in SQLite). A memory miss is served from disk and put back in memory.
 */
public class ImageCache
{
    private final BitmapCache memory;
    private final DiskCache disk;
    /** Orientation and bitmap id of each cached key. */
    private final HashMap<String, int[]> info = new HashMap<String, int[]>();

    public ImageCache(int memorySize)
    {
        memory = new BitmapCache();
        memory.setMaxSize(memorySize);
        disk = new DiskCache();
        disk.open();
    }

    DiskCache getDiskCache()
    {
        return disk;
    }

    /**
     * The cached image for the key that suits the size (see BitmapCache.get for the strategy), from
     * memory, else from disk; null if neither has it.
     */
    public Image getImage(String key, int width, int height, int strategy)
    {
        Bitmap bitmap = memory.get(key, width, height, strategy);
        if (bitmap == null)
        {
            bitmap = disk.get(key, null);
            if (bitmap == null)
            {
                return null;
            }
            memory.put(key, bitmap, 1, 0);
        }
        int[] details;
        synchronized (info)
        {
            details = info.get(key);
        }
        return new Image(bitmap, details != null ? details[0] : 1, false, details != null ? details[1] : 0);
    }

    /**
     * Keeps the bitmap in memory (in the given LRU list) and writes it to disk.
     */
    public void putImage(String key, Bitmap bitmap, int orientation, int bitmapId, int listIndex, int hints)
    {
        synchronized (info)
        {
            info.put(key, new int[] { orientation, bitmapId });
        }
        memory.put(key, bitmap, listIndex, hints);
        disk.put(key, bitmap);
    }

    /**
     * Drops the memory copies; the disk copies stay.
     */
    public void clearMemory()
    {
        memory.clear();
    }

    public void close()
    {
        memory.clear();
        disk.close();
    }
}
