package com.altarel.IMP.medialibrary;

/**
 * A share of one of the user's entities with a participant, as the reconciler builds it.
 */
public abstract class ShareEventRecord extends ShareRecord
{
    public ShareEventRecord()
    {
    }
}
