/*
 * Orders PropertyBag objects by delegating to the library's compareEntities, so any sort uses the
 * order the library defines.
 */
package unnamed;

import java.util.Comparator;

class ItemComparator
    implements Comparator
{

    final MediaLibrary library;

    ItemComparator(MediaLibrary medialibrary)
    {
        library = medialibrary;
    }

    public int compareItems(PropertyBag first, PropertyBag second)
    {
        return library.compareEntities(first, second);
    }

    @Override
    public int compare(Object first, Object second)
    {
        // Arguments that are not PropertyBag objects throw ClassCastException.
        return compareItems((PropertyBag)first, (PropertyBag)second);
    }
}
