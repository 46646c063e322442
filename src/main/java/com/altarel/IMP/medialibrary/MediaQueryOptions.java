package com.altarel.IMP.medialibrary;

import java.util.Collection;
import java.util.HashSet;

/**
 * The set of property keys a query loads for each record.
 */
public class MediaQueryOptions extends HashSet<PropertyKey>
{
    public MediaQueryOptions()
    {
        super();
    }

    public MediaQueryOptions(int capacity)
    {
        super(capacity);
    }

    public MediaQueryOptions(Collection<? extends PropertyKey> keys)
    {
        super(keys != null ? keys : new HashSet<PropertyKey>());
    }

    private final java.util.List<PropertyKey> sortFields = new java.util.ArrayList<PropertyKey>();

    public void addProperty(PropertyKey key)
    {
        add(key);
    }

    /** Adds a sort key after those already added; records sort by the keys in that order. */
    public void addSortField(PropertyKey key)
    {
        sortFields.add(key);
    }

    /** Takes the sort keys of the given spec in place of this one's. */
    public void setSortSpec(MediaQueryOptions spec)
    {
        sortFields.clear();
        if (spec != null)
        {
            sortFields.addAll(spec.sortFields);
        }
    }

    public java.util.List<PropertyKey> getSortFields()
    {
        return sortFields;
    }
}
