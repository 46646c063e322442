package com.altarel.IMP.medialibrary.sql;

import com.altarel.IMP.medialibrary.PropertyKey;

/**
 * The fields a record type's table holds. Records are stored with all their properties, so every
 * property key has a field, named as the key; the pseudo keys that select column groups have none.
 */
public class SqlFieldMap
{
    private final int type;

    public SqlFieldMap(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    /**
     * The field name of the key, or null when the table has no such field.
     */
    public String getField(PropertyKey key)
    {
        if (key == null || key.getBit() == 0L && !MediaPropertyKeys.ID.equals(key))
        {
            return null;
        }
        return key.getName();
    }
}
