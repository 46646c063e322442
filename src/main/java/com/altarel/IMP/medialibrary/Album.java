package com.altarel.IMP.medialibrary;

/**
 * A user album: a group of type 2 whose items the user chose.
 */
public class Album extends MediaItemGroup
{
    public Album()
    {
        super();
        setGroupType(2);
    }

    /** For the library's album groups (AlbumGroup), built from their stored items and properties. */
    public Album(java.util.ArrayList<MediaItem> subItems, java.util.Map<PropertyKey, Object> propertyMap, boolean filterItems)
    {
        super(subItems, propertyMap, filterItems);
    }

    public Album(long id, boolean isTransient)
    {
        this();
        setId(id);
    }

    @Override
    public boolean isAlbum()
    {
        return true;
    }
}
