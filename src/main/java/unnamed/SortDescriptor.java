package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

/**
 * The sort order that a filter asks of the library: a property key and its direction. It is the
 * MediaSort that LibraryQuery takes.
 */
public class SortDescriptor extends MediaSort {
    public SortDescriptor(PropertyKey key, boolean ascending) {
        super(key, ascending);
    }

    public SortDescriptor(PropertyKey key, Class valueType, boolean ascending) {
        super(key, valueType, ascending);
    }
}
