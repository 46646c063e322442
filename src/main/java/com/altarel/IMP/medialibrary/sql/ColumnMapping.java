package com.altarel.IMP.medialibrary.sql;

import com.altarel.IMP.medialibrary.PropertyKey;

/**
 * One column of a cursor and the property it is read into.
 */
public class ColumnMapping
{
    public final int column;
    public final PropertyKey key;

    public ColumnMapping(int column, PropertyKey key)
    {
        this.column = column;
        this.key = key;
    }
}
