package com.altarel.IMP.medialibrary;

/**
 * A notification that someone shared several items at once (an album share); it knows how many
 * new items the share brought.
 */
public class SharedItemNotification extends Notification
{
    public SharedItemNotification()
    {
        super();
    }

    /** The number of new items the share brought (newItemCount). */
    public int getItemCount()
    {
        return getIntValue(newItemCount);
    }
}
