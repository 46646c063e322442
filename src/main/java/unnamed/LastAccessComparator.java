package unnamed;

import java.util.Comparator;

class LastAccessComparator
    implements Comparator
{

    LastAccessComparator(DiskCache diskcache)
    {
    	this.cache = diskcache;
    }

    public int compareAccessTime(CacheEntry2 cacheentry, CacheEntry2 cacheentry1)
    {
        // Ascending lastAccess, oldest first. It compares instead of subtracting because a long
        // difference can overflow an int.
        return cacheentry.lastAccess >= cacheentry1.lastAccess ? cacheentry.lastAccess <= cacheentry1.lastAccess ? 0 : 1 : -1;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareAccessTime((CacheEntry2)obj, (CacheEntry2)obj1);
    }

    final DiskCache cache;
	
}
