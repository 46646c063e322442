package com.altarel.IMP.medialibrary;

/**
 * A folder of a device's storage: the group of the items stored in it. Its id is the folder's path
 * and its title the folder's name. Like an album, removing it removes the group, not the files.
 */
public class MediaFolder extends MediaItemGroup
{
    public MediaFolder()
    {
        super();
    }
}
