package com.altarel.IMP.medialibrary;

/**
 * The stored record of a share from another person (query type 4).
 */
public abstract class SharedItemRecord extends ShareFromEvent
{
    public SharedItemRecord()
    {
    }
}
