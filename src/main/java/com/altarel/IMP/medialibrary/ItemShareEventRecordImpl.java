package com.altarel.IMP.medialibrary;

/**
 * An item shared with a participant. Share type 1.
 */
public class ItemShareEventRecordImpl extends ShareEventRecord
{
    public ItemShareEventRecordImpl()
    {
        setShareType(1);
    }
}
