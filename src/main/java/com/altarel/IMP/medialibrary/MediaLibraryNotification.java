/*
 * Carries lists of added, changed and removed MediaRecords plus a change type, and posts itself
 * through NotificationCenter as "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE". The static notify methods
 * build an instance and call dispatch. Dispatch drops the notification for an inactive token,
 * hands the lists to an active token's batch, and otherwise posts at once. Receivers query the
 * lists with has and get methods that pick entries by runtime type (MediaItem, MediaItemGroup,
 * Notification, Person, MediaCollection) and by type, device and flag bit masks. Some change type
 * values make the change queries true whatever the lists hold.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public final class MediaLibraryNotification<T extends MediaRecord> {

    private List<T> addedEntities;

    private List<T> changedEntities;

    private List<T> removedEntities;

    /**
     * Set to -1 when built from lists. With a type constructor, 0 makes hasChangedItemsMatching
     * and hasUpdatedProperties true, 1 does so for hasChangedGroupsMatching, and 3 for
     * hasChangedNotifications.
     */
    private int changeType;

    public MediaLibraryNotification(List<T> added, List<T> changed, List<T> removed) {

        // Null lists become empty ones, so every query can loop without null checks; non-null
        // lists are kept as passed.
        addedEntities = added == null ? new ArrayList<T>() : added;

        changedEntities = changed == null ? new ArrayList<T>() : changed;

        removedEntities = removed == null ? new ArrayList<T>() : removed;

        changeType = -1;

    }

    public MediaLibraryNotification(int change) {

        addedEntities = new ArrayList<T>();

        changedEntities = new ArrayList<T>();

        removedEntities = new ArrayList<T>();

        changeType = change;

    }

    public static <T extends MediaRecord> void notifyAdded(List<T> added, Object source,
            MediaLibrary.OperationToken token) {

        MediaLibraryNotification<T> change = new MediaLibraryNotification<T>(added, null, null);

        change.dispatch(source, token);

    }

    public static <T extends MediaRecord> void notifyRemoved(List<T> removed, Object source,
            MediaLibrary.OperationToken token) {

        MediaLibraryNotification<T> change = new MediaLibraryNotification<T>(null, null, removed);

        change.dispatch(source, token);

    }

    public static <T extends MediaRecord> void notifyChanged(List<T> changed, Object source,
            MediaLibrary.OperationToken token) {

        MediaLibraryNotification<T> change = new MediaLibraryNotification<T>(null, changed, null);

        change.dispatch(source, token);

    }

    public static <T extends MediaRecord> void notifyWithType(int changeType, Object source,
            MediaLibrary.OperationToken token) {

        MediaLibraryNotification<T> change = new MediaLibraryNotification<T>(changeType);

        change.dispatch(source, token);

    }

    public static <T extends MediaRecord> void notifyIfChanged(List<T> added, List<T> changed,
            List<T> removed, Object source, MediaLibrary.OperationToken token) {

        // Posts only when at least one list is non-null and non-empty, for example empty added and
        // one changed entity still posts.
        boolean shouldNotify = added != null && !added.isEmpty();

        shouldNotify = shouldNotify || (changed != null && !changed.isEmpty());

        shouldNotify = shouldNotify || (removed != null && !removed.isEmpty());

        if (shouldNotify) {

            MediaLibraryNotification<T> change = new MediaLibraryNotification<T>(added, changed,
                    removed);

            change.dispatch(source, token);

        }

    }

    public static <T extends MediaRecord> void notifyEntity(T entity, Object source,
            MediaLibrary.OperationToken token) {

        List<T> entities = new ArrayList<T>(1);

        entities.add(entity);

        // The single entity goes into the removed list, so receivers find it through
        // getRemovedEntities or hasRemovedEntity.
        MediaLibraryNotification<T> change = new MediaLibraryNotification<T>(null, null, entities);

        change.dispatch(source, token);

    }

    public List<T> getAddedEntities() {

        return addedEntities;

    }

    public List<T> getRemovedEntities() {

        return removedEntities;

    }

    public List<T> getChangedEntities() {

        return changedEntities;

    }

    public List<MediaItem> getAddedItems(int typeMask, int deviceMask) {

        return filterItems(typeMask, deviceMask, addedEntities);

    }

    public List<MediaItem> getRemovedItems(int typeMask, int deviceMask) {

        return filterItems(typeMask, deviceMask, removedEntities);

    }

    public List<MediaItem> getChangedItems(int typeMask, int deviceMask) {

        return filterItems(typeMask, deviceMask, changedEntities);

    }

    public boolean hasAddedNotifications() {

        // A flags value of -1 has every bit set, so any added Notification whose type flags are
        // non-zero counts.
        return hasNotificationWithFlags(-1, addedEntities);

    }

    public boolean hasRemovedNotifications(long flags) {

        return hasNotificationWithFlags(flags, removedEntities);

    }

    public boolean hasChangedNotifications() {

        return (changeType == 3)
                || hasNotificationWithFlags(-1, changedEntities);

    }

    public boolean hasAddedPlaceholders() {

        for (T entity : addedEntities) {

            // Person entities are what count as placeholders here and in hasRemovedPlaceholders.
            if (entity instanceof Person) {

                return true;

            }

        }

        return false;

    }

    public boolean hasRemovedPlaceholders() {

        for (T entity : removedEntities) {

            if (entity instanceof Person) {

                return true;

            }

        }

        return false;

    }

    public boolean hasAddedItemsMatching(int typeMask, int deviceMask) {

        // A typeFlags of 0 makes hasItemMatching skip the type flag test.
        return hasItemMatching(typeMask, deviceMask, 0, addedEntities);

    }

    public boolean hasRemovedItemsMatching(int typeMask, int deviceMask, long typeFlags) {

        return hasItemMatching(typeMask, deviceMask, typeFlags, removedEntities);

    }

    public boolean hasChangedItemsMatching(int typeMask, int deviceMask) {

        return (changeType == 0)
                || hasItemMatching(typeMask, deviceMask, 0, changedEntities);

    }

    public boolean hasAddedGroupsMatching(int typeMask, int deviceMask) {

        return hasGroupMatching(typeMask, deviceMask, 0, addedEntities);

    }

    public boolean hasRemovedGroupsMatching(int typeMask, int deviceMask, long typeFlags) {

        return hasGroupMatching(typeMask, deviceMask, typeFlags, removedEntities);

    }

    public boolean hasChangedGroupsMatching(int typeMask, int deviceMask) {

        return (changeType == 1)
                || hasGroupMatching(typeMask, deviceMask, 0, changedEntities);

    }

    public boolean hasAddedGroups() {

        for (T entity : addedEntities) {

            if (entity instanceof MediaCollection) {

                return true;

            }

        }

        return false;

    }

    public boolean hasChangedGroup(MediaItemGroup group) {

        for (T entity : changedEntities) {

            if (entity instanceof MediaItemGroup) {

                MediaItemGroup mg = (MediaItemGroup)entity;

                // The same instance matches at once; any other group must share both the device id
                // and the persistent id.
                if (mg != group) {

                    if (!mg.getDeviceId().equals(group.getDeviceId())
                            || !mg.getPersistentId().equals(group.getPersistentId())) {

                        continue;

                    }

                }

                return true;

            }

        }

        return false;

    }

    public boolean hasRemovedEntity(T entity) {

        long id = entity.getObjectId();

        if (id == 0) {

            // invalid media object, cannot participate in comparison

            throw new IllegalArgumentException();

        }

        for (T obj : removedEntities) {

            if (obj.getObjectId() == id) {

                return true;

            }

        }

        return false;

    }

    private List<MediaItem> filterItems(int typeMask, int deviceMask, List<T> objects) {

        // Sized to the input, though only MediaItem entries that pass both masks are kept.
        ArrayList<MediaItem> filteredItems = new ArrayList<MediaItem>(objects.size());

        for (T entity : objects) {

            if (entity instanceof MediaItem) {

                MediaItem item = (MediaItem)entity;

                // Both masks must overlap: media type 2 with typeMask 3 passes, while a device
                // code of 0 never passes any mask.
                if (((item.getMediaType() & typeMask) != 0) && ((item.getDeviceCode() & deviceMask) != 0)) {

                    filteredItems.add(item);

                }

            }

        }

        return filteredItems;

    }

    private boolean hasNotificationWithFlags(long flags, List<T> objects) {

        for (T entity : objects) {

            if (entity instanceof Notification) {

                Notification n = (Notification)entity;

                if ((n.getTypeFlags() & flags) != 0) {

                    return true;

                }

            }

        }

        return false;

    }

    private boolean hasItemMatching(int typeMask, int deviceMask, long typeFlags, List<T> objects) {

        for (T entity : objects) {

            if (entity instanceof MediaItem) {

                MediaItem item = (MediaItem)entity;

                if (((item.getMediaType() & typeMask) != 0) && ((item.getDeviceCode() & deviceMask) != 0)) {

                    // A non-zero typeFlags also requires a shared bit with the item's own type
                    // flags.
                    if (typeFlags == 0 || ((item.getTypeFlags() & typeFlags) != 0)) {

                        return true;

                    }

                }

            }

        }

        return false;

    }

    private boolean hasGroupMatching(int typeMask, int deviceMask, long typeFlags, List<T> objects) {

        for (T entity : objects) {

            if (entity instanceof MediaItemGroup) {

                MediaItemGroup grp = (MediaItemGroup)entity;

                // Groups are matched on getGroupType rather than a media type, with the same
                // device and flag rules as items.
                if (((grp.getGroupType() & typeMask) != 0) && ((grp.getDeviceCode() & deviceMask) != 0)) {

                    if (typeFlags == 0 || ((grp.getTypeFlags() & typeFlags) != 0)) {

                        return true;

                    }

                }

            }

        }

        return false;

    }

    private void dispatch(Object source, MediaLibrary.OperationToken token) {

        boolean shouldDispatch = true;

        if (token != null) {

            // A null token posts right away; an inactive one drops the notification without any
            // effect.
            if (!token.isActive()) {

                shouldDispatch = false;

            }

            else if (token.hasBatch()) {

                // batching changes: no notification, just accumulate

                shouldDispatch = false;

                // While batching, the three lists are handed to the token instead of being posted.
                token.addToBatch(addedEntities, changedEntities, removedEntities);

            }

        }

        if (shouldDispatch) {

            // The notification itself is posted as the object, with the caller's source passed
            // along.
            NotificationCenter.getInstance().postNotification(
                    "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", this, source);

        }

    }

    /**
     * True when a changed item matching the masks has a changed property among propertyMask's
     * bits. Change type 0 counts as every item changed.
     */
    public boolean hasUpdatedProperties(int typeMask, int deviceMask, long propertyMask) {

        if (changeType == 0) {

            return true;

        }

        for (MediaItem item : filterItems(typeMask, deviceMask, changedEntities)) {

            // Any shared bit is enough, for example change flags 0x10 against propertyMask 0x30
            // match.
            if ((item.getChangeFlags() & propertyMask) != 0) {

                return true;

            }

        }

        return false;

    }

    /*
     * Calls under the names the screens use.
     */

    public static <T extends MediaRecord> void postParticipantsUpdated(List<T> participants, Object source,
            MediaLibrary.OperationToken token) {
        // Participant updates go out as a plain change notification.
        notifyChanged(participants, source, token);
    }

    public List<T> getAddedObjects() {
        return getAddedEntities();
    }

    public List<T> getRemovedObjects() {
        return getRemovedEntities();
    }

    public List<T> getChangedObjects() {
        return getChangedEntities();
    }

    public List<T> getAddedRecords() {
        return getAddedEntities();
    }

    public boolean hasAddedRecords(int typeMask, int deviceMask) {
        return hasAddedItemsMatching(typeMask, deviceMask);
    }

    public boolean hasRemovedRecords(int typeMask, int deviceMask) {
        // Passes typeFlags 0, so removed items are matched on type and device masks only.
        return hasRemovedItemsMatching(typeMask, deviceMask, 0);
    }
}
