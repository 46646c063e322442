package unnamed;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Row id to object map that does not keep its objects alive: an entry whose object was collected
 * reads as absent.
 */
public class WeakValueSparseArray<T>
{
    private final HashMap<Long, WeakReference<T>> map = new HashMap<Long, WeakReference<T>>();

    public synchronized T get(long key)
    {
        WeakReference<T> ref = map.get(key);
        T value = ref != null ? ref.get() : null;
        if (ref != null && value == null)
        {
            map.remove(key);
        }
        return value;
    }

    public synchronized void put(long key, T value)
    {
        map.put(key, new WeakReference<T>(value));
    }

    public synchronized void clear()
    {
        map.clear();
    }

    /**
     * Drops the entries whose objects were collected.
     */
    public synchronized void compactIfNeeded()
    {
        map.values().removeIf(ref -> ref.get() == null);
    }

    public synchronized void remove(long key)
    {
        map.remove(key);
    }
}
