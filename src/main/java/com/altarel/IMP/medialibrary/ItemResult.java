package com.altarel.IMP.medialibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * Property values of one record as read from a database row (or carried over from another
 * record). Later merges overwrite earlier values.
 */
public class ItemResult extends HashMap<PropertyKey, Object>
{
    public ItemResult()
    {
        super();
    }

    public ItemResult(Map<PropertyKey, Object> other)
    {
        super();
        if (other != null)
        {
            putAll(other);
        }
    }

    /**
     * Copies every value of the other result into this one.
     */
    public void merge(ItemResult other)
    {
        if (other != null && other != this)
        {
            putAll(other);
        }
    }
}
