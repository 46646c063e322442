/*
 * Orders disk cache entries by lastAccess ascending, so evict removes the least recently accessed
 * entry first.
 */
package unnamed;

import java.util.Comparator;

class LastAccessComparator
    implements Comparator
{

    LastAccessComparator(DiskCache diskcache)
    {
    	this.cache = diskcache;
    }

    public int compareAccessTime(CacheEntry2 first, CacheEntry2 second)
    {
        // Returns -1, 0 or 1 without subtracting, so large time differences cannot overflow an
        // int.
        return first.lastAccess >= second.lastAccess ? first.lastAccess <= second.lastAccess ? 0 : 1 : -1;
    }

    @Override
    public int compare(Object first, Object second)
    {
        return compareAccessTime((CacheEntry2)first, (CacheEntry2)second);
    }

    final DiskCache cache;
	
}
