package com.altarel.IMP.medialibrary;

/**
 * A group shared with the user. Share type 2.
 */
public class ShareEventLogImpl extends ShareEventLog
{
    public ShareEventLogImpl()
    {
        setShareType(2);
    }
}
