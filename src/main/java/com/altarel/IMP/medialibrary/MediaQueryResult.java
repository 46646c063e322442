package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A result set from the media library.  This is a base class with specializations for various cases.
 */
public abstract class MediaQueryResult<T extends MediaRecord> implements Iterable<T>
{
    /**
     * Returns a query result acting as a wrapper around a list of records.
     */
    public static<T extends MediaRecord> MediaQueryResult of(List<T> items)
    {
        // Returns the raw type, so callers get no element-type checking without a cast.
        return new MediaQueryResultImpl<T>(items);
    }

    /**
     * Returns a query result acting as a wrapper around a single record.
     */
    public static<T extends MediaRecord> MediaQueryResult ofSingle(T item)
    {
        return new MediaQueryResultImpl<T>(item);
    }

    public static < T extends MediaRecord, E extends T >
        List<E> toList(MediaQueryResult<T> queryResult)
    {
        List<E> itemList = new ArrayList<E>(queryResult.size());

        for (int i = 0, count = queryResult.size(); i < count; i++)
        {
            // The cast to E is unchecked and erased. A record of another subtype is not caught
            // here; it fails where the caller reads it as E.
            itemList.add((E)queryResult.get(i));
        }

        return itemList;
    }

    /**
     * Returns the size of the result set.
     */
    public abstract int size();

    /**
     * Checks if the result set is empty.
     */
    public abstract boolean isEmpty();

    /**
     * Returns the first element in the result set, or null if it's empty.
     */
    public T first()
    {
        // Returns null, never throws, on an empty result.
        return ((!isEmpty()) ? get(0) : null);
    }

    public T getFirst()
    {
        return first();
    }

    /**
     * Returns an element of the result set by index.
     *
     * @param  index The index.
     * @return The requested item.
     */
    public abstract T get(int index);

    /**
     * Returns an iterator over the elements of the result set.
     */
    @Override
    public abstract Iterator<T> iterator();

    /**
     * Returns the result set elements as a list.
     */
    public abstract List<T> getItems();
}
