package com.altarel.IMP.medialibrary;

/**
 * A shareable group, the last kind MediaContentQuery tells apart when it copies a group that
 * several share events name (after albums, RealTimes, collages, stickered photos and emojimatics).
 */
public class BaseMediaTileView extends MediaItemGroup
{
    public BaseMediaTileView(long id, boolean isTransient)
    {
        super();
        setId(id);
    }

    @Override
    public boolean isShareable()
    {
        return true;
    }
}
