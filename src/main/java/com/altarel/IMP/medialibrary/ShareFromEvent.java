/*
 * The share-from side of a share event. It stores the item count and the share count under its own
 * two property keys and answers the base's generic getItemsSharedCount and getSharedCount from
 * them. It also fixes isShareFrom to true and isShareTo to false. Concrete subclasses only add a
 * share type.
 */
package com.altarel.IMP.medialibrary;

import java.util.Map;

public abstract class ShareFromEvent extends ShareEvent
{
    /**
     * The generic count getters read these keys, so values written with the setters below are what
     * callers of getItemsSharedCount and getSharedCount see.
     */
    public static final PropertyKey itemsSharedFromKey = new PropertyKey("ITEMSSHAREDFROM", 1L);
    public static final PropertyKey sharedFromKey = new PropertyKey("SHAREDFROM", 1L);

    //--------------------------------------------------------------------------------------------
    public ShareFromEvent()
    {
    }

    //--------------------------------------------------------------------------------------------
    public ShareFromEvent(Map<PropertyKey, Object> propertyMap, boolean filter)
    {
        super(propertyMap, filter);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isShareFrom()
    {
        return true;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isShareTo()
    {
        return false;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public long getItemsSharedCount()
    {
        // Reads through getLongValue, which decides what an unset key yields.
        return getLongValue(itemsSharedFromKey);
    }

    //--------------------------------------------------------------------------------------------
    public void setItemsSharedFrom(long itemsShared)
    {
        setLongValue(itemsSharedFromKey, itemsShared);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public long getSharedCount()
    {
        return getLongValue(sharedFromKey);
    }

    //--------------------------------------------------------------------------------------------
    public void setSharedFrom(long shared)
    {
        setLongValue(sharedFromKey, shared);
    }
}
