/*
 * An album kind of media group. Every constructor funnels into the three-argument one, which hands
 * items, properties and the filter flag to the base and then sets group type 2. The URI is built
 * from the persistent id alone.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Map;

public final class AlbumGroup extends Album
{
    //--------------------------------------------------------------------------------------------
    public AlbumGroup(ArrayList<MediaItem> subItems, Map<PropertyKey, Object> propertyMap)
    {
        this(subItems, propertyMap, true);
    }

    //--------------------------------------------------------------------------------------------
    public AlbumGroup(ArrayList<MediaItem> subItems, Map<PropertyKey, Object> propertyMap, boolean filterItems)
    {
        super(subItems, propertyMap, filterItems);

        // Runs after super, so it is the last group type set during construction.
        setGroupType(2);
    }

    //--------------------------------------------------------------------------------------------
    public AlbumGroup()
    {
        // The no-argument form starts with no items, no properties and filtering on.
        this(null, null, true);
    }

    //--------------------------------------------------------------------------------------------
    public AlbumGroup(Map<PropertyKey, Object> propertyMap, boolean filterItems)
    {
        this(null, propertyMap, filterItems);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public final boolean isAlbum()
    {
        return true;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getUri(Object... nParameter)
    {
        return "rltms://album/?pid=" + getPersistentId();
    }
}
