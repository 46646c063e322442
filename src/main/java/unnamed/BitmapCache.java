package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.WindowManager;

import com.altarel.IMP.ui.application.App;

import java.util.HashMap;

/**
 * Cache of bitmaps that is internally managed as a pool of LRU caches.
 */
public final class BitmapCache
{
    // Entries indexed by their unique key
    private HashMap<String, CacheEntry> entriesByKey;

    // Heads (entries evicted first)
    private CacheEntry[] listHeads;

    // Tails (most recently used entries)
    private CacheEntry[] listTails;

    // Maximum cache size, in bytes
    private int maxSize;

    // Maximum allowed bitmap size (for a single entry), in bytes
    private int maxEntrySize;

    // Total cache size
    private int size;

    // Synchronization lock on the cache
    public final Object lock = new Object();

    /**
     * Compute a target cache size based on the maximum memory and on the
     * current screen size. A portion between minFraction and maxFraction of
     * the maximum memory will be targeted.
     * 
     * @param minFraction
     *            The minimum portion of memory to return.
     * @param maxFraction
     *            The maximum portion of memory to return.
     * @param screenFactor
     *            A factor applied to the size of a full-screen bitmap.
     * @return A suggested cache size.
     */
    public static int computeCacheSize(float minFraction, float maxFraction,
            float screenFactor)
    {
        // Fall back on 16 megabytes when there is no memory limit
        long memory = Runtime.getRuntime().maxMemory();
        // maxMemory reports Long.MAX_VALUE when there is no limit. 16 << 20 is 16,777,216 bytes.
        if (memory == Long.MAX_VALUE)
        {
            memory = 16 << 20;
        }

        WindowManager wm = (WindowManager) App.getInstance()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Use four bytes per pixel
        int availableMemory = (int) Math.min(
                Math.max(memory * minFraction, (display.getWidth()
                        * (display.getHeight() * 4) * screenFactor)), memory
                        * maxFraction);
        // The maxFraction cap always wins. Example: 64 MB heap, fractions 0.1 and 0.25, 1080×1920
        // screen, factor 2. The screen term is 16,588,800, which is above the 6,710,886 floor and
        // below the 16,777,216 cap.
        return availableMemory;
    }

    /**
     * Constructor
     */
    public BitmapCache()
    {
        entriesByKey = new HashMap<String, CacheEntry>();
        // Two LRU lists; list 0 is drained completely before list 1 is touched.
        listHeads = new CacheEntry[2];
        listTails = new CacheEntry[2];
        // The default is 2 << 20 = 2,097,152 bytes until setMaxSize is called. A single entry may
        // use at most half of it.
        maxSize = 2 << 20;
        maxEntrySize = maxSize / 2;
    }

    /**
     * Remove an entry from the cache.
     * 
     * @param entry
     *            The entry to remove.
     * @return The size of the entry that was freed.
     */
    private int removeEntry(CacheEntry entry)
    {
        // Careless call, nothing to remove
        if (entry == null)
        {
            return 0;
        }

        // Find the entry in its hash chain
        String key = entry.key;
        // Entries with the same key but different sizes are chained through hashNext; the map
        // holds the newest one.
        CacheEntry chainEntry = entriesByKey.get(key), previousEntry = null;
        while (chainEntry != entry)
        {
            previousEntry = chainEntry;
            chainEntry = chainEntry.hashNext;
        }

        // Remove entry from hash chain
        if (previousEntry != null)
        {
            previousEntry.hashNext = entry.hashNext;
        }
        // Head of hash chain
        else
        {
            // Use next entry (if any)
            if (entry.hashNext != null)
            {
                entriesByKey.put(key, entry.hashNext);
            }
            // No next entry, hash chain becomes empty
            else
            {
                entriesByKey.remove(key);
            }
        }

        // Detach from LRU queue lists
        byte listIndex = entry.listIndex;
        if (entry.previous != null)
        {
            entry.previous.next = entry.next;
        }
        else
        {
            listHeads[listIndex] = entry.next;
        }
        if (entry.next != null)
        {
            entry.next.previous = entry.previous;
        }
        else
        {
            listTails[listIndex] = entry.previous;
        }

        // Update cache statistics
        int bytes = sizeOf(entry.bitmap);
        size -= bytes;

        return bytes;
    }

    /**
     * Discard least-recently used entries until we have at least the specified
     * number of bytes available for inserting a new entry into the cache.
     * 
     * @param neededBytes
     *            The number of bytes which are needed, after this method
     *            terminates.
     * @return Returns the number of bytes freed by this method. This value is
     *         less than the specified number of bytes if the cache was not that
     *         big.
     */
    private int evict(int neededBytes)
    {
        // Reclaim memory from the queues in order
        int freedBytes = 0;
        for (int listIndex = 0; listIndex < 2; listIndex++)
        {
            CacheEntry entry = listHeads[listIndex];

            while (entry != null)
            {
                // Remember next entry before the current one is removed
                CacheEntry nextEntry = entry.next;

                // Remove current entry
                freedBytes += removeEntry(entry);

                // Check if done
                if (freedBytes >= neededBytes)
                {
                    break;
                }

                // Move to next entry
                entry = nextEntry;
            }

            // Terminate when enough bytes were freed
            if (freedBytes >= neededBytes)
            {
                break;
            }
        }

        return freedBytes;
    }

    /**
     * Shortcut method for computing the size of a bitmap.
     * 
     * @param bitmap
     *            The bitmap.
     * @return The size of the bitmap, in bytes.
     */
    private static int sizeOf(Bitmap bitmap)
    {
        // Example: 100×100 ARGB_8888 has 400 row bytes, so 400 × 100 = 40,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Get the maximum cache size (thread-safe).
     * 
     * @return The maximum cache size, in bytes.
     */
    public int getMaxSize()
    {
        synchronized (lock)
        {
            return maxSize;
        }
    }

    /**
     * Retrieve a cache entry (thread-safe).
     * 
     * @param key
     *            The entry key.
     * @param width
     *            The entry desired width. If the value is less than zero, the
     *            full-resolution bitmap is requested.
     * @param height
     *            The entry desired height. If the value is less than zero, the
     *            full-resolution bitmap is requested.
     * @param strategy
     *            When looking for the specified width and height, there might
     *            not be a perfectly matching entry in the cache. 0 requests
     *            exactly the requested size, 1 a resampled bitmap that matches
     *            one dimension and is not larger in the other one, 2 a
     *            resampled bitmap that matches one dimension and is not smaller
     *            in the other one. Any other value finds nothing.
     * @return When the entry is found, the same instance of the bitmap stored
     *         in cache, otherwise null.
     */
    public Bitmap get(String key, int width, int height, int strategy)
    {
        // A hit moves the entry to the tail of its own list; entries never change lists.
        Bitmap bitmap = null;
        synchronized (lock)
        {
            CacheEntry entry = findEntry(key, width, height, strategy);

            // Entry found, hit cache
            if (entry != null)
            {
                // Refresh (move to list end)
                byte listIndex = entry.listIndex;
                if (listTails[listIndex] != entry)
                {
                    // Move the given entry to the list end
                    if (entry.previous != null)
                    {
                        entry.previous.next = entry.next;
                    }
                    else
                    {
                        listHeads[listIndex] = entry.next;
                    }
                    if (entry.next != null)
                    {
                        entry.next.previous = entry.previous;
                    }
                    else
                    {
                        listTails[listIndex] = entry.previous;
                    }
                    // The tail is non-null here, because the entry was in the list and was not its
                    // tail.
                    listTails[listIndex].next = entry;
                    entry.next = null;
                    entry.previous = listTails[listIndex];
                    listTails[listIndex] = entry;
                }
                bitmap = entry.bitmap;
            }
        }

        // Return bitmap
        return bitmap;
    }

    /**
     * Update the maximum cache size (thread-safe). This method does not
     * actually reclaim memory, but will fix the current size to be no longer
     * than the specified one upon next {@see put} operation.
     * 
     * @param maxSize
     *            The new maximum cache size, in bytes.
     */
    public void setMaxSize(int maxSize)
    {
        // Shrinking evicts nothing now, but the per-entry cap drops at once, so larger bitmaps
        // stop being cached.
        synchronized (lock)
        {
            this.maxSize = maxSize;
            this.maxEntrySize = this.maxSize / 2;
        }
    }

    /**
     * Store an entry in the cache (thread-safe). An entry with the same key
     * and the same dimensions is replaced.
     * 
     * @param key
     *            The key Id of the entry.
     * @param bitmap
     *            The actual bitmap to cache.
     * @param listIndex
     *            Index of the cache list (0 or 1) in which to place the entry
     *            until it is evicted. List 0 is evicted first.
     * @param hints
     *            Additional hints about the entry (bit 1 marks a
     *            full-resolution bitmap, bit 2 a resampled one).
     */
    public void put(String key, Bitmap bitmap, int listIndex, int hints)
    {
        // Is this bitmap worth caching?
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // Bitmaps over half of maxSize are dropped without being cached.
        int bytes = sizeOf(bitmap);
        if (bytes <= maxEntrySize)
        {
            synchronized (this.lock)
            {
                // Replace entry if the same entry already exists in the cache
                CacheEntry entry = findEntry(key, width, height, 0);
                // Only an exact width and height match is replaced; other sizes under the same key
                // stay.
                if (entry != null)
                {
                    removeEntry(entry);
                }

                // Memory management (just in case)
                int size = this.size, maxSize = this.maxSize;
                if (size + bytes > maxSize)
                {
                    // Frees enough bytes, in LRU order, to bring the cache within maxSize.
                    evict(size + bytes - maxSize);
                }

                // Build new entry
                entry = new CacheEntry();
                entry.bitmap = bitmap;
                // Narrowed to short: dimensions above 32,767 wrap negative.
                entry.width = (short) width;
                entry.height = (short) height;
                entry.hints = (byte) hints;
                entry.key = key;
                // listIndex must be 0 or 1; the head and tail arrays have two slots.
                entry.listIndex = (byte) listIndex;

                // Full-resolution bitmaps are also marked as resampled
                if ((hints & 1) != 0)
                {
                    entry.hints |= 2;
                }

                // Push entry in the hash chain
                CacheEntry previousEntry = entriesByKey.get(key);
                if (previousEntry != null)
                {
                    entry.hashNext = previousEntry;
                }
                entriesByKey.put(key, entry);

                // Move the given entry to the list end
                this.size += bytes;
                if (listTails[listIndex] != null)
                {
                    listTails[listIndex].next = entry;
                    entry.previous = listTails[listIndex];
                    listTails[listIndex] = entry;
                }
                else
                {
                    listHeads[listIndex] = entry;
                    listTails[listIndex] = entry;
                }
            }
        }
    }

    /**
     * Find an entry and return it.
     * 
     * @param key
     *            The entry key.
     * @param width
     *            The entry width, a negative value to request the
     *            full-resolution bitmap.
     * @param height
     *            The entry height, a negative value to request the
     *            full-resolution bitmap.
     * @param strategy
     *            An upsampling/downsampling strategy to use in case there is no
     *            exact bitmap in cache that matches the given dimensions.
     * @return The found entry or null.
     */
    public CacheEntry findEntry(String key, int width, int height, int strategy)
    {
        // Takes no lock; get and put call it while holding one. It returns the first match, newest
        // first.
        CacheEntry entry = entriesByKey.get(key);

        // Strategy is irrelevant, we simply search for the full-resolution
        // bitmap
        if (width < 0 || height < 0)
        {
            while (entry != null
                    && (entry.hints & 1) == 0)
            {
                entry = entry.hashNext;
            }
        }
        // Examine the dimensions of the bitmap for determining a match
        else
        {
            // Find exact fit
            if (strategy == 0)
            {
                while (entry != null
                        && (entry.width != width || entry.height != height))
                {
                    entry = entry.hashNext;
                }
            }

            // Find resampled bitmap that is smaller or equal
            else if (strategy == 1)
            {
                // Example: for 200×200, a resampled 200×150 matches, but 250×200 does not.
                while (entry != null
                        && ((entry.hints & 2) == 0
                        || !((entry.width == width && entry.height <= height) || (entry.height == height && entry.width <= width))))
                {
                    entry = entry.hashNext;
                }
            }

            // Find resampled bitmap that is larger or equal
            else if (strategy == 2)
            {
                // Example: for 200×200, a resampled 200×250 matches, but 150×200 does not.
                while (entry != null
                        && ((entry.hints & 2) == 0
                        || !((entry.width == width && entry.height >= height) || (entry.height == height && entry.width >= width))))
                {
                    entry = entry.hashNext;
                }
            }

            // Invalid strategy
            else
            {
                return null;
            }
        }

        return entry;
    }

    /**
     * Clear the cache. This method will remove all the entries from the cache
     * and reset the state of internal data structures (thread-safe).
     */
    public void clear()
    {
        // Entries are only unlinked; the bitmaps themselves are not recycled here.
        synchronized (lock)
        {
            entriesByKey.clear();

            for (int i = 0; i < 2; i++)
            {
                listHeads[i] = null;
                listTails[i] = null;
            }

            size = 0;
        }
    }
}
