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
}
