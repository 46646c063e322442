package com.altarel.IMP.medialibrary;

/**
 * The stored record of a share to other people (query type 5).
 */
public abstract class ShareRecord extends ShareToEvent
{
    public ShareRecord()
    {
    }
}
