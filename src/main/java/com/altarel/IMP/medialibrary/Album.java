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
