package com.altarel.IMP.medialibrary;

/**
 * The sort step under the name the content views and the reconciler use.
 */
public class SortOrder extends MediaSortOrder
{
    public SortOrder(PropertyKey key, boolean ascending)
    {
        super(key, ascending);
    }

    public SortOrder(PropertyKey key, boolean ascending, boolean nullsLast)
    {
        super(key, ascending, nullsLast);
    }
}
