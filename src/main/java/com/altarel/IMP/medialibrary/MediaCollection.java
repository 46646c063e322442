package com.altarel.IMP.medialibrary;

/**
 * A group that collects items by a shared property, such as the people in them.
 */
public class MediaCollection extends MediaItemGroup
{
    /** The people (CoVi ids) the collection's items show. */
    public static final PropertyKey PERSONS_PROPERTY = new PropertyKey("PERSONS", 1L);

    public MediaCollection()
    {
        super();
    }

    @Override
    public boolean isCollection()
    {
        return true;
    }
}
