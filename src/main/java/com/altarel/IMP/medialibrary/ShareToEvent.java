/*
 * The share-to side of a share event. It keeps its item count and share count under its own two
 * property keys and answers the base's generic count getters from them. It also fixes isShareTo to
 * true and isShareFrom to false. Concrete subclasses add only a share type.
 */
package com.altarel.IMP.medialibrary;

import java.util.Map;

public abstract class ShareToEvent extends ShareEvent
{
    /**
     * getItemsSharedCount and getSharedCount read these keys, so the setters below are the way to
     * make the counts visible through the generic getters.
     */
    public static final PropertyKey itemsSharedToKey = new PropertyKey("ITEMSHAREDTO", 1L);
    public static final PropertyKey sharedToKey = new PropertyKey("SHAREDTO", 1L);

    //--------------------------------------------------------------------------------------------
    public ShareToEvent()
    {
    }

    //--------------------------------------------------------------------------------------------
    public ShareToEvent(Map<PropertyKey, Object> propertyMap, boolean filter)
    {
        super(propertyMap, filter);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isShareFrom()
    {
        return false;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isShareTo()
    {
        return true;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public long getItemsSharedCount()
    {
        // Reads through getLongValue, which decides what an unset key yields.
        return getLongValue(itemsSharedToKey);
    }

    //--------------------------------------------------------------------------------------------
    public void setItemsSharedTo(long itemsShared)
    {
        setLongValue(itemsSharedToKey, itemsShared);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public long getSharedCount()
    {
        return getLongValue(sharedToKey);
    }

    //--------------------------------------------------------------------------------------------
    public void setSharedTo(long shared)
    {
        setLongValue(sharedToKey, shared);
    }
}
