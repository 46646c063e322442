/*
 * An event kind of media group, built like AlbumGroup. Every constructor ends in the
 * three-argument one, which hands items, properties and the filter flag to the base and then sets
 * group type 4. isEvent is final but the class is not, so subclasses keep reporting true.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Map;

public class EventGroup extends MediaItemGroup
{
    //--------------------------------------------------------------------------------------------
    public EventGroup(ArrayList<MediaItem> subItems, Map<PropertyKey, Object> propertyMap)
    {
        this(subItems, propertyMap, true);
    }

    //--------------------------------------------------------------------------------------------
    public EventGroup(ArrayList<MediaItem> subItems, Map<PropertyKey, Object> propertyMap, boolean filterItems)
    {
        super(subItems, propertyMap, filterItems);

        setGroupType(4);
    }

    //--------------------------------------------------------------------------------------------
    public EventGroup()
    {
        // Starts with no items or properties and with filtering on.
        this(null, null, true);
    }

    //--------------------------------------------------------------------------------------------
    public EventGroup(Map<PropertyKey, Object> propertyMap, boolean filterItems)
    {
        this(null, propertyMap, filterItems);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public final boolean isEvent()
    {
        return true;
    }
}
