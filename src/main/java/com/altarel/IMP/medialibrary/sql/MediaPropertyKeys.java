package com.altarel.IMP.medialibrary.sql;

import com.altarel.IMP.medialibrary.PropertyKey;

/**
 * Keys that name database columns rather than record properties.
 */
public final class MediaPropertyKeys
{
    /** The row id of a record. */
    public static final PropertyKey ID = new PropertyKey("_id", 0L);
    /** Row ids of items (the same column, under the name item lists use). */
    public static final PropertyKey ITEM_IDS = ID;
    /** A participant's share id. */
    public static final PropertyKey SHARE_ID = new PropertyKey("SHAREDID", 1L << 60);
    /** The row ids of the groups a record is in. */
    public static final PropertyKey GROUP_ID = new PropertyKey("ZGROUP", 0L);
    /** Query option that selects the columns every record type has. */
    public static final PropertyKey COMMON_KEY = new PropertyKey("COMMON", 0L);

    private MediaPropertyKeys()
    {
    }
}
