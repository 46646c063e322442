package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.MediaLibraryItem;
import com.altarel.util.URL;

/**
 * Represents a group of media items in the media library. Objects inherit the properties dictionary of MediaLibraryItem and
 * can create merged representations of the group items.
 */
public class MediaItemGroup extends MediaContainer {
    /*
     * The names the newer callers give the group properties; the *_KEY and *_PROPERTY keys
     * without a bit select groups of properties in query options.
     */
    public static final PropertyKey GROUP_FLAGS = MediaEntity.FLAGS;
    public static final PropertyKey groupNameKey = title;
    public static final PropertyKey GROUP_TITLE = title;
    public static final PropertyKey groupIdKey = persistentId;
    public static final PropertyKey GROUP_KIND = MediaContainer.GROUP_TYPE;
    public static final PropertyKey TYPE_MASK = MediaContainer.GROUP_TYPE;
    public static final PropertyKey CATEGORY = new PropertyKey("CATEGORY", 1L);
    public static final PropertyKey GROUP_KEY = new PropertyKey("GROUP", 0L);
    public static final PropertyKey GROUP_EXTRA_KEY = new PropertyKey("GROUP_EXTRA", 0L);
    public static final PropertyKey GROUP_PROPERTY = GROUP_KEY;
    public static final PropertyKey DEFAULT_GROUP_PROPERTY = GROUP_KEY;

    /*
     * The names the older library layer gives the group properties.
     */
    public static final PropertyKey persistentIdKey = persistentId;
    public static final PropertyKey deviceIdKey = deviceId;
    public static final PropertyKey descriptionKey = description;
    public static final PropertyKey dateCreatedKey = MediaRecord.CREATION_DATE;
    public static final PropertyKey dateModifiedKey = lastModificationDate;
    public static final PropertyKey groupTypeKey = MediaContainer.GROUP_TYPE;
    // LibraryQuery's group queries (forGroupsByType, forGroupValues, forGroupDefault) are handed
    // device ids as the "types", group persistent ids as the "values" and the parent group's id
    // as the "default value" (none: a top-level group).
    public static final PropertyKey type = deviceId;
    public static final PropertyKey flagsKey = MediaEntity.FLAGS;
    public static final PropertyKey value = persistentId;


    public static final PropertyKey parentGroupIdKey = new PropertyKey("PARENTGROUPPERSISTENTID", 1L << 49);
    public static final PropertyKey defaultValue = parentGroupIdKey;

    public static final PropertyKey orderedKey = new PropertyKey("ORDERED", 1L << 50);

    public static final PropertyKey editableKey = new PropertyKey("EDITABLE", 1L << 51);

    public static final PropertyKey itemCountKey = new PropertyKey("ITEMCOUNT", 1L << 52);

    /**
     * Holds 11 keys; 20 is only the initial capacity.
     */
    private static ArrayList<PropertyKey> keys = new ArrayList<PropertyKey>(20);
    static {
        // add all keys supported by media item group
        keys.add(persistentId);
        keys.add(title);
        keys.add(displayTitle);
        keys.add(deviceId);
        keys.add(lastModificationDate);
        keys.add(libraryInsertionDate);
        keys.add(description);
        keys.add(parentGroupIdKey);
        keys.add(orderedKey);
        keys.add(editableKey);
        keys.add(itemCountKey);
    }

    /**
     * Array of media item based keys that must be the same in all participating media items for the keys property
     * to be copied to the merged item.
     */
    private static ArrayList<PropertyKey> mergeableKeys;

    static {
        // A merged item gets each of these keys only when every item holds an equal, non-null
        // value.
        mergeableKeys = new ArrayList<PropertyKey>(10);
        mergeableKeys.add(MediaItem.mediaTypeKey);
        mergeableKeys.add(MediaItem.artistKey);
        mergeableKeys.add(MediaItem.artistIdKey);
        mergeableKeys.add(MediaItem.releaseDateKey);
        mergeableKeys.add(MediaItem.deviceId);
        mergeableKeys.add(MediaItem.localFileLocationKey);
        mergeableKeys.add(MediaItem.localFileOriginKey);
    }

    /**
     * Ordered array of media items contained in the group.
     */
    protected ArrayList<MediaItem> items;

    private List<MediaItemGroup> subGroups;

    /**
     * Default constructor
     */
    public MediaItemGroup() {
        this(null, null, true /* publicMutation */);
    }

    /**
     * Initializes the object with properties contained in a dictionary.
     *
     * @param properties Dictionary object containing all or a subset of properties
     */
    public MediaItemGroup(ArrayList<MediaItem> items, Map<PropertyKey, Object> properties) {
        this(items, properties, true /* publicMutation */);
    }

    /**
     * Initializes the object with properties contained in a dictionary.
     * @param publicMutation Passed on to the base class
     *
     * @param properties Dictionary object containing all or a subset of properties
     */
    public MediaItemGroup(ArrayList<MediaItem> items, Map<PropertyKey, Object> properties,
                          boolean publicMutation) {
        super(properties, publicMutation);

        // Items is never null after construction; a non-null list is stored by reference, not
        // copied.
        this.items = items != null ? items : new ArrayList<MediaItem>();
        this.subGroups = new ArrayList<MediaItemGroup>();
    }

    /**
     * Initializes the object with properties contained in a dictionary
     *
     * @param properties Dictionary object containing all or a subset of properties
     * @param publicMutation Passed on to the base class
     */
    public MediaItemGroup(Map<PropertyKey, Object> properties, boolean publicMutation) {
        this(null, properties, publicMutation);
    }

    /**
     * Merges the items into one item holding the mergeable properties that all items share,
     * plus the first available artwork URL.
     *
     * @param mediaItems The source list
     *
     * @return The merged item, or null if the list is null or empty
     */
    private MediaItem mergeItems(List<MediaItem> mediaItems)
    {
        int numberOfItems = mediaItems != null ? mediaItems.size() : 0;
        if ( numberOfItems > 0 ) {
            MediaItem firstItem = mediaItems.get(0);

            HashMap<PropertyKey, Object> properties = new HashMap<PropertyKey, Object>(mergeableKeys.size());

            for (PropertyKey key : mergeableKeys) {

                // Get the first items, property value
                Object propertyValue = firstItem.getProperty(key);
                if (propertyValue != null) {
                    // Check to see if all the other items match this property
                    boolean allItemsMatch = true;
                    for (int index = 1; index < numberOfItems; index++) {
                        Object otherPropertyValue = mediaItems.get(index)
                                .getProperty(key);
                        if (otherPropertyValue != null) {
                            if (propertyValue.equals(otherPropertyValue)) {
                                continue;
                            }
                        }
                        // Other item doesn't match
                        allItemsMatch = false;
                        break;
                    }

                    if (allItemsMatch) {
                        properties.put(key, propertyValue);
                    }
                }
            }

            URL useArtworkUrl = firstItem.getArtworkUrl();
            if (useArtworkUrl == null) {
                for (int index = 1; index < numberOfItems; index++) {
                    URL artworkUrl = mediaItems.get(index).getArtworkUrl();
                    if (artworkUrl != null) {
                        useArtworkUrl = artworkUrl;
                        break;
                    }
                }
            }

            if (useArtworkUrl != null) {
                properties.put(MediaItem.artworkUrlKey, useArtworkUrl);
            }

            // Built with publicMutation false.
            return new MediaItem(properties, false/*publicMutation*/);
        } else {
            return null;
        }
    }

    @Override
    protected long diffMap(Map<PropertyKey, Object> newProperties, boolean publicMutation) {
        // Changes to these keys alone do not count as a difference.
        Set<PropertyKey> ignoredKeys = new HashSet<PropertyKey>(4);
        // Diff flags to identify the properties we should ignore
        ignoredKeys.add(lastModificationDate);
        ignoredKeys.add(libraryInsertionDate);
        ignoredKeys.add(itemCountKey);
        ignoredKeys.add(normalizedTitle);
        return diffMap(newProperties, ignoredKeys, publicMutation);
    }

    /**
     * Build a list of media items for display by creating merged items from up to count items in the group.
     *
     * @param maximumItemsCount Maximum number of items to merge for the view
     *
     * @return List of merged items.
     */
    public List<MediaItem> createMergedItems(int maximumItemsCount)
    {
        List<MediaItem> searchItems = getItems();

        // First accumulate the items to be merged into the group.
        List<MediaItem> itemsToMerge = new ArrayList<MediaItem>(searchItems);

        // Create lists to hold each resulting merged item.
        List<MediaItem> mergedItems = new ArrayList<MediaItem>(maximumItemsCount);

        // Use at most maximumItemsCount merged items but make sure we don't try to use more than the number of items available
        int showItemsCount = Math.min(maximumItemsCount, itemsToMerge.size());

        // Merge the remaining items, dropping the first one after each round, until enough merged items exist.
        int groupIndex = 0;
        while (groupIndex < showItemsCount) {
            // Try to create a merged item. If the attempt is unsuccessful, we abandon the merging process.
            MediaItem mergedItem = mergeItems(itemsToMerge);
            if ( mergedItem == null ) {
                break;
            }

            // Store the merged item
            mergedItems.add(mergedItem);

            // Remove the first item we've used in this iteration
            itemsToMerge.remove(0);

            // Increment the merge count
            groupIndex++;
        }

        return mergedItems;
    }

    public void addItem(MediaItem item)
    {
        // Duplicates are found by equals in a linear scan, so adding n items costs O(n²).
        if ( !items.contains(item) ) {
            items.add(item);
        }
    }

    public void setSubGroups(List<MediaItemGroup> subGroups)
    {
        this.subGroups = subGroups;
    }

    /**
     * Sets whether the order of items is significant.
     *
     * @param ordered True if the order of items is significant, false otherwise.
     */
    public void setOrdered(boolean ordered) {
        // Booleans are stored as the ints 1 and 0.
        setProperty(orderedKey, ordered ? 1 : 0);
    }

    @Override
    public boolean canEqual(Object other) {
        boolean equality = false;

        if (other != null) {
            if (other == this) {
                equality = true;
            } else if (other instanceof MediaItemGroup) {
                MediaItemGroup otherGroup = (MediaItemGroup)other;

                // Only the item lists are compared here; sub-groups are not.
                equality = listsEqual(getItems(), otherGroup.getItems());
            }
        }

        return equality;
    }

    /**
     * Sets the library insertion date of the item.
     *
     * @param libraryInsertionDate Library insertion date to set for the item.
     */
    @Override
    public void setLibraryInsertionDate(Date libraryInsertionDate) {
        setProperty(MediaLibraryItem.libraryInsertionDate, libraryInsertionDate);
    }
    /**
     * Sets whether the item is editable.
     *
     * @param editable True if the item can be edited, false otherwise.
     */
    public void setEditable(boolean editable) {
        setProperty(editableKey, editable ? 1 : 0);
    }

    public void setParentGroupId(String parentGroupId) {
        setProperty(parentGroupIdKey, parentGroupId);
    }

    @Override
    public int hashCode() {
        // The hash includes the item list, so it changes when items are added; a group used as a
        // hash key must not be changed while stored.
        return super.hashCode() * 31 + items.hashCode();
    }

    /**
     * Returns the persistent identifier of the parent group, or null if this group does not have a
     * parent group.
     *
     * @return Persistent identifier of the parent group.
     */
    /**
     * The group's id in the older library: its row id (the revision) as text.
     */
    public String getGroupId() {
        return String.valueOf(getRevision());
    }

    public String getParentGroupId() {
        return getStringProperty(parentGroupIdKey);
    }


    /**
     * Returns the ordered array of media items contained in the group.
     *
     * @return Ordered array of media items contained in the group.
     */
    public List<MediaItem> getItems() {
        return items;
    }

    /** The items the library reads for the group go to the list getItems gives. */
    @Override
    public void setItems(List<MediaItem> items) {
        this.items = items != null ? new ArrayList<MediaItem>(items) : new ArrayList<MediaItem>();
    }

    /**
     * Provides the nested sub-groups that this group directly contains.
     *
     * @return Nested sub-groups that this group directly contains.
     */
    public List<MediaItemGroup> getSubGroups() {
        return subGroups;
    }

    /**
     * Returns the number of items in the group.
     *
     * If the revision is non-zero and there is an itemCountKey, the stored value is returned instead of a
     * computed one.
     *
     * @return Number of items in the group.
     */

    public int getItemCount() {
        // The stored count is used only when the revision is non-zero and the key is present.
        // Otherwise items and direct sub-groups are counted, which needs a non-null sub-group
        // list.
        if (getRevision() != 0 && properties.containsKey(itemCountKey)) {
            return getIntProperty(itemCountKey);
        } else {
            return items.size() + subGroups.size();
        }
    }

    private List<MediaItemGroup> collections;
    private List<ShareParticipant> sharedParticipants;

    public List<MediaItem> getMemberItems() {
        return getItems();
    }

    public boolean hasItems() {
        return !getItems().isEmpty();
    }

    public String getGroupName() {
        return getTitle();
    }

    /** Persistent ids of the groups this group is in. */
    public List<String> getParentGroupIdentifiers() {
        List<String> ids = new ArrayList<String>(1);
        if (getParentGroupId() != null) {
            ids.add(getParentGroupId());
        }
        return ids;
    }

    /** The collections the group's items are in. */
    public List<MediaItemGroup> getCollections() {
        if (collections == null) {
            collections = new ArrayList<MediaItemGroup>();
        }
        return collections;
    }

    @SuppressWarnings("unchecked")
    public void setCollections(List collections) {
        this.collections = collections;
    }

    /** The people who shared the group with the user. */
    public List<ShareParticipant> getSharedParticipants() {
        if (sharedParticipants == null) {
            sharedParticipants = new ArrayList<ShareParticipant>();
        }
        return sharedParticipants;
    }

    public void setSharedParticipants(List<ShareParticipant> participants) {
        sharedParticipants = participants;
    }

    /**
     * The group's sort key: its SORT_KEY value, else when its event starts (a generated story's
     * first item), else its creation time, else its row id.
     */
    public static long getSortKey(MediaContainer group) {
        Object value = group.getProperty(MediaEntity.SORT_KEY);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Date created = group.getStartDate() != null ? group.getStartDate() : group.getCreationDate();
        return created != null ? created.getTime() : group.getId();
    }

    /** The key of the group's type, as item queries name it. */
    public static final PropertyKey ITEM_TYPE = MediaContainer.GROUP_TYPE;

    public String getName() {
        return getTitle();
    }

    public void setName(String name) {
        setTitle(name);
    }

    public String getGroupTitle() {
        return getTitle();
    }

    /** The type of the device the group is on, or 0 when it has none. */
    public int getDeviceType() {
        com.altarel.IMP.device.Device device = getDevice();
        return device != null ? device.getType() : 0;
    }

    public void setDeviceID(String deviceId) {
        setDeviceId(deviceId);
    }

    public void setOriginalDate(Date date) {
        setDateCreated(date);
    }

    public void setKind(int kind) {
        setGroupType(kind);
    }

    @SuppressWarnings("unchecked")
    public void setItemList(List items) {
        setItems(items != null ? (List<MediaItem>) items : new ArrayList<MediaItem>());
    }

    public void setSourceUri(String uri) {
        setSourceId(uri);
    }

    /** The device the entity comes from (the web video reconciler's "webvideos"), as the library finds it by. */
    public void setSource(String source) {
        setDeviceId(source);
    }

    /** Stories show one cover; other groups fan out three. */
    public boolean isStack() {
        return isStory();
    }

    public boolean containsItem(MediaItem item) {
        return getItems().contains(item);
    }
}
