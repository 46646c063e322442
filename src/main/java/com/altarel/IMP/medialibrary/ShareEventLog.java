package com.altarel.IMP.medialibrary;

/**
 * A share of an entity with the user by a participant, as the reconciler builds it.
 */
public abstract class ShareEventLog extends SharedItemRecord
{
    public ShareEventLog()
    {
    }
}
