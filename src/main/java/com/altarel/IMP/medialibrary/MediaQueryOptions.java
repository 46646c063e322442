package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The set of property keys a query loads for each record, and the fields, in order, that the
 * records' sections are sorted by (a sort spec).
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

    private final List<PropertyKey> sortFields = new ArrayList<PropertyKey>();

    public void addProperty(PropertyKey key)
    {
        add(key);
    }

    public void addField(PropertyKey key)
    {
        add(key);
    }

    /** Appends a sort field; its value is loaded too. */
    public void addSortField(PropertyKey key)
    {
        sortFields.add(key);
        add(key);
    }

    /** Takes over the sort fields of spec (and loads them), replacing this one's. */
    public void setSortSpec(MediaQueryOptions spec)
    {
        sortFields.clear();
        if (spec != null)
        {
            for (PropertyKey key : spec.getSortFields())
            {
                addSortField(key);
            }
        }
    }

    public List<PropertyKey> getSortFields()
    {
        return sortFields;
    }
}
