package unnamed;

import java.util.Comparator;

/**
 * Orders PropertyBags by the library's comparison; any other element type throws
 * ClassCastException.
 */
class ItemComparator
    implements Comparator
{

    final MediaLibrary library;

    ItemComparator(MediaLibrary medialibrary)
    {
        library = medialibrary;
    }

    public int compareItems(PropertyBag propertybag, PropertyBag propertybag1)
    {
        return library.compareEntities(propertybag, propertybag1);
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareItems((PropertyBag)obj, (PropertyBag)obj1);
    }
}
