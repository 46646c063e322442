/*
 * Builds an event holding lists of changed, added and removed items and posts it through the
 * shared NotificationCenter under NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE, passing the caller's
 * object along. Each static helper fills one or more lists, and the constructor supplies empty
 * lists for the rest, so the getters never return null. Receivers can then ask whether an event
 * touches a given id through hasPersistentId.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import java.util.ArrayList;
import java.util.List;

public final class MediaLibraryChangeEvent<T extends PropertyBag>
{

    private List<T> addedItems;
    private List<T> changedItems;
    private List<T> removedItems;

    /**
     * Arguments come in changed, added, removed order. Each null becomes a new empty list, and
     * non-null lists are kept as given.
     */
    private MediaLibraryChangeEvent(List<T> list, List<T> list1, List<T> list2)
    {
        List<T> list3 = list;
        if (list == null)
        {
            list3 = new ArrayList<>();
        }
        changedItems = list3;
        list = list1;
        if (list1 == null)
        {
            list = new ArrayList<>();
        }
        addedItems = list;
        list = list2;
        if (list2 == null)
        {
            list = new ArrayList<>();
        }
        removedItems = list;
    }

    /**
     * The list becomes the changed list, and the event is posted even when that list is null or
     * empty.
     */
    public static <T extends PropertyBag> void notifyChanged(List<T> list, Object obj)
    {
        MediaLibraryChangeEvent<T> event = new MediaLibraryChangeEvent<>(list, null, null);
        NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", event, obj);
    }

    // Posts only when at least one of the lists is non-empty.
    public static <T extends PropertyBag> void notifyChanged(List<T> inserted, List<T> deleted, List<T> updated, Object obj)
    {
        // Checks inserted, then deleted, then updated, and stops at the first non-empty list. For
        // example, inserted empty, deleted null and updated holding one item still posts.
        boolean flag;
        if (inserted != null && inserted.size() > 0)
        {
            flag = true;
        } else
        {
            flag = false;
        }
        boolean flag2 = flag;
        if (!flag)
        {
            flag2 = flag;
            if (deleted != null)
            {
                flag2 = flag;
                if (deleted.size() > 0)
                {
                    flag2 = true;
                }
            }
        }
        flag = flag2;
        if (!flag2)
        {
            flag = flag2;
            if (updated != null)
            {
                flag = flag2;
                if (updated.size() > 0)
                {
                    flag = true;
                }
            }
        }
        if (flag)
        {
            MediaLibraryChangeEvent<T> event = new MediaLibraryChangeEvent<>(updated, inserted, deleted); // the library hands inserted, deleted, updated
            NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", event, obj);
        }
    }

    /**
     * The single item becomes the only entry of the changed list.
     */
    public static <T extends PropertyBag> void notifyChanged(T propertybag, Object obj)
    {
        ArrayList<T> arraylist = new ArrayList<>(1);
        arraylist.add(propertybag);
        MediaLibraryChangeEvent<T> event = new MediaLibraryChangeEvent<>(arraylist, null, null);
        NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", event, obj);
    }

    /**
     * Skips entries that are not MediaLibraryItem objects and compares each item's device id with
     * s, so items without a device id never match.
     */
    private boolean containsPersistentId(List<T> list, String s)
    {
        for (T propertybag : list)
        {
            if (!(propertybag instanceof MediaLibraryItem))
            {
                continue;
            }
            String id = ((MediaLibraryItem)propertybag).getDeviceId();
            if (id != null && id.equals(s))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts even for a null or empty list, giving an event whose only list is the added one.
     */
    public static <T extends PropertyBag> void notifyAdded(List<T> list, Object obj)
    {
        MediaLibraryChangeEvent<T> event = new MediaLibraryChangeEvent<>(null, list, null);
        NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", event, obj);
    }

    /**
     * Works like notifyAdded but fills the removed list instead.
     */
    public static <T extends PropertyBag> void notifyRemoved(List<T> list, Object obj)
    {
        MediaLibraryChangeEvent<T> event = new MediaLibraryChangeEvent<>(null, null, list);
        NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", event, obj);
    }

    public List<T> getAddedItems()
    {
        return addedItems;
    }

    public List<T> getChangedItems()
    {
        return changedItems;
    }

    public List<T> getRemovedItems()
    {
        return removedItems;
    }

    /**
     * Searches the changed list, then the removed list, then the added list, and returns at the
     * first item whose device id equals s.
     */
    public boolean hasPersistentId(String s)
    {
        return containsPersistentId(changedItems, s) || containsPersistentId(removedItems, s) || containsPersistentId(addedItems, s);
    }
}
