/*
 * Wraps one list of records as a query result; every method reads that list, and only iterator
 * goes through a read-only view.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A query result over a list of records.
 */
public class MediaQueryResultImpl<T extends MediaRecord> extends MediaQueryResult<T>
{
    protected List<T> items;

    public MediaQueryResultImpl(List<T> items)
    {
        // A null list becomes an empty one; a given list is kept as is, not copied.
        this.items = items != null ? items : new ArrayList<T>();
    }

    public MediaQueryResultImpl(T item)
    {
        this.items = new ArrayList<T>(1);
        // A null item leaves the result empty rather than holding null.
        if (item != null)
        {
            this.items.add(item);
        }
    }

    @Override
    public int size()
    {
        return items.size();
    }

    @Override
    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    @Override
    public T get(int index)
    {
        return items.get(index);
    }

    @Override
    public Iterator<T> iterator()
    {
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public List<T> getItems()
    {
        return items;
    }
}
