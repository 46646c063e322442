package com.altarel.IMP.medialibrary;

/**
 * An item shared with the user. Share type 1.
 */
public class ItemShareEventLog extends ShareEventLog
{
    public ItemShareEventLog()
    {
        setShareType(1);
    }
}
