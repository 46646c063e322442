/*
 * A query result that never holds records: size is 0, and iteration and getItems give an empty
 * immutable list.
 */
package com.altarel.IMP.medialibrary;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The result of a query that found nothing (or could not run).
 */
public class EmptyMediaQueryResult<T extends MediaRecord> extends MediaQueryResult<T>
{
    @Override
    public int size()
    {
        return 0;
    }

    @Override
    public boolean isEmpty()
    {
        return true;
    }

    @Override
    public T get(int index)
    {
        // Every index, even 0, is out of range, so this always throws; the message carries the
        // index asked for.
        throw new IndexOutOfBoundsException("empty result: " + index);
    }

    @Override
    public Iterator<T> iterator()
    {
        return Collections.<T>emptyList().iterator();
    }

    @Override
    public List<T> getItems()
    {
        return Collections.emptyList();
    }
}
