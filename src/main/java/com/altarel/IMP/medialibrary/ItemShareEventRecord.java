package com.altarel.IMP.medialibrary;

/**
 * A group shared with a participant. Share type 2.
 */
public class ItemShareEventRecord extends ShareEventRecord
{
    public ItemShareEventRecord()
    {
        setShareType(2);
    }
}
