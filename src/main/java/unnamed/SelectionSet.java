/*
 * Holds a selection of library items in a HashSet, so entries that are equal by equals and
 * hashCode collapse into one. The constructors take nothing, a collection or a single item, and a
 * null argument yields an empty selection. The queries report size, membership and whether any
 * MediaItem or MediaItemGroup is present. getItems returns the live backing set, so changes made
 * through it alter the selection.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SelectionSet {

    private Set<MediaLibraryItem> items;

    public SelectionSet() {
        items = new HashSet<MediaLibraryItem>();
    }

    /**
     * A null collection gives an empty set, but null elements inside a non-null collection are
     * still added, since add does not filter them.
     */
    public SelectionSet(Collection<MediaLibraryItem> itemsIn) {
        this();
        if (itemsIn != null) {
            for (MediaLibraryItem item : itemsIn) {
                add(item);
            }
        }
    }

    public SelectionSet(MediaLibraryItem itemIn) {
        this();
        if (itemIn != null) {
            add(itemIn);
        }
    }

    /**
     * This is the backing set itself, not a copy.
     */
    public Set<MediaLibraryItem> getItems() {
        return items;
    }

    public void add(MediaLibraryItem item) {
        items.add(item);
    }

    /**
     * HashSet order is unspecified, so this returns an arbitrary member, not the first one added;
     * an empty set gives null.
     */
    public MediaLibraryItem getFirst() {
        Iterator<MediaLibraryItem> it = items.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * A null argument is ignored, so a null entry can only be dropped by clear.
     */
    public void remove(MediaLibraryItem item) {
        if (item != null)
            items.remove(item);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Returns false for null even if a null entry was added through the collection constructor.
     */
    public boolean contains(MediaLibraryItem item) {
        if (item == null)
            return false;
        return items.contains(item);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    /**
     * Stops at the first match; an empty set returns false.
     */
    public boolean hasMediaItem() {
        for (MediaLibraryItem item : items) {
            if (item instanceof MediaItem) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMediaItemGroup() {
        for (MediaLibraryItem item : items) {
            if (item instanceof MediaItemGroup) {
                return true;
            }
        }
        return false;
    }
}
