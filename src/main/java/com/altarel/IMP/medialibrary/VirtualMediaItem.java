/*
 * Presents several copies of one piece of media, held as child MediaItems, as a single item.
 * addItem and insertItem keep the children sorted from highest to lowest rank, where the rank
 * comes from the child's device kind and whether it is marked modified. Reads walk the children in
 * that order and combine them in one of several ways: the first usable value from unmodified
 * children, the latest or earliest date, a sum, or a bitwise OR. Every setProperty override writes
 * to all children, so later reads see the value again through them. The primary and local children
 * are found by asking DeviceManager for a device of a given type and matching its id against each
 * child's device id.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AppLog;
import com.altarel.IMP.device.DeviceManager;
import unnamed.MediaDevice;
import com.altarel.util.URL;

public class VirtualMediaItem extends MediaItem {

	
	@Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (!(other instanceof VirtualMediaItem))
            return false;
        VirtualMediaItem otherVItem = (VirtualMediaItem) other;
        
        if (items == null && otherVItem.items == null){
            return true;
        }else{
            if (items == null && otherVItem.items != null)
                return false;
            if (items != null && otherVItem.items == null)
                return false;
            
            if (items.size() != otherVItem.items.size())
                return false;
            
            return items.containsAll(otherVItem.items) && otherVItem.items.containsAll(items);
        }
    }	
	
	/**
	 * Sums the hashes of all children, so order does not matter, and returns 0 when there are none.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		if (items != null) {
			for (MediaItem item : items) {
				hash += item.hashCode();
			}
		}
		return hash;
	}
	
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();

    private VirtualMediaItem() {
       
    }

    public VirtualMediaItem(MediaItem item) {
        this();
        addItem(item);
    }

    public VirtualMediaItem(List<MediaItem> list) {
        this();
        for (MediaItem item : list) {
            addItem(item);
        }
    }

    /**
     * Rank is ten times a weight taken from the child's own device kind, plus 5 when the child is
     * not modified. Device kind 8 gives 100, or 105 when unmodified; kind 4096 gives 10, or 15; an
     * unlisted kind gives 0, or 5.
     */
    private int getSortOrder(MediaItem item) {
        int deviceType = item.getDeviceKind();
        int ret;

        switch (deviceType) {
            case 1 :
            case 2 :
                ret = 11;
                break;
            case 4 :
                ret = 9;
                break;
            case 8 :
                ret = 10;
                break;
            case 16 :
                ret = 7;
                break;
            case 32 :
                ret = 8;
                break;
            case 512 :
                ret = 3;
                break;
            case 1024 :
                ret = 5;
                break;
            case 4096 :
                ret = 1;
                break;
            default :
                ret = 0;
        }

        ret *= 10;

        if (!item.isModified()) {
            ret += 5;
        }

        return ret;
    }

    /**
     * Takes the first non-null URL among unmodified children, in rank order; modified children are
     * skipped.
     */
    private URL findFirstUrl(PropertyKey key) {
        URL url = null;

        for (MediaItem item : items) {
            if (!item.isModified()) {
                url = item.getMediaProperty(key);
                if (url != null) {
                    break;
                }
            }
        }

        return url;
    }

    /**
     * Keeps the later of the running date and each child's date. Null dates never replace a found
     * date, and a tie keeps the earlier-seen one. Dates of Mar, null and Jan give Mar. The result
     * is null with no children or when every child's date is null. Modified children are included.
     */
    private Date getLatestDateAttribute(PropertyKey key) {
        Date latestDate = null;

        for (MediaItem item : items) {
            Date date = item.getDateProperty(key);
            if ((latestDate != null) && ((date == null) || (!latestDate.before(date)))) {
                date = latestDate;
            }
            latestDate = date;
        }

        return latestDate;
    }

    /**
     * Returns null when DeviceManager has no device of that type or no child's device id matches.
     * Otherwise returns the first match in rank order.
     */
    private MediaItem findChildByType(int deviceType) {
        MediaDevice device = DeviceManager.getInstance().getDeviceByType(deviceType);

        if (device != null) {
            String deviceId = device.getId();

            for (MediaItem item : items) {
                if (deviceId.equals(item.getDeviceId())) {
                    return item;
                }
            }
        }

        return null;
    }

    // overridden from MediaItem

    @Override
    public Date getReleaseDate() {
        return getLatestDateAttribute(MediaItem.releaseDateKey);
    }

    /*
     * Prefers the file size of the primary item, falling back to the
     * first non-zero size among the unmodified items.
     */
    @Override
    public long getFileSize() {
        Object value = null;
        MediaItem item = getPrimaryItem();

        // The primary's size is used only if the primary is unmodified and its state flags either
        // lack bit 4 or include bit 1: flags 5 pass, flags 4 fail. The stored value must also be a
        // Long; otherwise the fallback lookup applies.
        if ((item != null) && (!item.isModified())) {
            int flags = item.getStateFlags();
            if (((flags & 4) != 4) ||
                ((flags & 1) == 1)) {
                value = item.getProperty(MediaItem.fileSizeKey);
            }
        }

        return (value instanceof Long) ? ((Long) value).longValue() : getLongProperty(MediaItem.fileSizeKey);
    }

    @Override
    public int getPlayCount() {
        // Sums across all children, modified ones included.
        int playCount = 0;

        for (MediaItem item : items) {
            playCount += item.getPlayCount();
        }

        return playCount;
    }

    @Override
    public Date getLastPlayedDate() {
        return getLatestDateAttribute(MediaItem.lastPlayedDateKey);
    }

    @Override
    public double getLastPlayedPosition() {
        // Takes the largest position across all children. A running value of 0.0 counts as unset,
        // so the next child's value replaces it; 12.5, 30.0 and 0.0 give 30.0.
        double lastPosition = 0.0;

        // set the last position from all position with the max value
        for (MediaItem item : items) {
            double position = item.getDoubleProperty(MediaItem.lastPlayedPositionKey);
            if (lastPosition == 0.0) {
                lastPosition = position;
            } else if (lastPosition < position) {
                lastPosition = position;
            }
        }

        return lastPosition;
    }

    @Override
    public int getFlags() {
        // ORs the flags of every child, modified ones included.
        int flags = 0;

        for (MediaItem item : items) {
            flags |= item.getFlags();
        }

        return flags;
    }

    @Override
    public int getStateFlags() {
        int stateFlags = 0;

        for (MediaItem item : items) {
            stateFlags |= item.getStateFlags();
        }

        return stateFlags;
    }

    @Override
    public List<String> getGroupNameList() {
        // Combines the names from unmodified children, keeping first-seen order and dropping
        // duplicates.
        List<String> groupNameList = new ArrayList<String>();

        for (MediaItem item : items) {
            // ignore groups from modified media items
            if (!item.isModified()) {
                List<String> itemGroupNames = item.getGroupNameList();
                for (String name : itemGroupNames) {
                    if (!groupNameList.contains(name)) {
                        groupNameList.add(name);
                    }
                }
            }
        }

        return groupNameList;
    }

    @Override
    public Set<String> getGroupIdSet() {
        Set<String> groupIdSet = new HashSet<String>();

        for (MediaItem item : items) {
            // ignore groups from modified media items
            if (!item.isModified()) {
                groupIdSet.addAll(item.getGroupIdSet());
            }
        }

        return groupIdSet;
    }

    @Override
    public List<MediaShareParticipant> getSharedToParticipants() {
        // Returns the first non-empty list among all children, in rank order, as the child
        // returned it. Otherwise it returns a new empty list, so the result is never null.
        List<MediaShareParticipant> participants = null;

        for (MediaItem item : items) {
            participants = item.getSharedToParticipants();
            if ((participants != null) && (participants.size() > 0)) {
                break;
            }
        }

        if (participants == null || participants.size() <= 0) {
            participants = new ArrayList<MediaShareParticipant>();
        }

        return participants;
    }
    

    @Override
    public List<MediaShareParticipant> getSharedFromParticipants() {
        List<MediaShareParticipant> participants = null;

        for (MediaItem item : items) {
            participants = item.getSharedFromParticipants();
            if ((participants != null) && (participants.size() > 0)) {
                break;
            }
        }

        if (participants == null || participants.size() <= 0) {
            participants = new ArrayList<MediaShareParticipant>();
        }

        return participants;
    }    

    

    @Override
    public VirtualMediaItem getVirtualMediaItem() {
        // Returns null rather than this item.
        return null;
    }

    @Override
    public Object getProperty(PropertyKey key) {
        Object value = null;

        // These keys are routed to the combining getters so that a generic read agrees with the
        // typed getter; file size and flags come back boxed.
        if (MediaItem.libraryInsertionDate.equals(key)) {
            value = getLibraryInsertionDate();
        } else if (MediaItem.lastModificationDate.equals(key)) {
            value = getLastModificationDate();
        } else if (MediaItem.lastPlayedDateKey.equals(key)) {
            value = getLastPlayedDate();
        } else if (MediaItem.releaseDateKey.equals(key)) {
            value = getReleaseDate();
        } else if (MediaItem.title.equals(key)) {
            value = getTitle();
        } else if (MediaItem.fileSizeKey.equals(key)) {
            value = getFileSize();
        } else if (MediaItem.flagsKey.equals(key)) {
            value = getFlags();
        } else {
            // iterate over non-modified media items and return first non-null
            for (MediaItem item : items) {
                if (!item.isModified()) {
                    value = item.getProperty(key);
                    if (value != null) {
                        break;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Starts from this item's own map. Every key found in any child's copy, including modified
     * children's, is then resolved through getProperty, and the result replaces the own value when
     * it is not null.
     */
    @Override
    public Map<PropertyKey, Object> copyProperties() {
        // add child media items properties

        Map<PropertyKey, Object> props = new HashMap<PropertyKey, Object>(properties);

        // take all unique properties then call getProperty() for each value
        Collection<PropertyKey> unique = new HashSet<PropertyKey>();
        for (MediaItem item : items) {
            Map<PropertyKey, Object> map = item.copyProperties();
            if (map != null) {
                unique.addAll(map.keySet());
            }
        }

        for (PropertyKey key : unique) {
            Object value = getProperty(key);
            if (value != null) {
                props.put(key, value);
            }
        }

        return props;
    }

    @Override
    public void setProperty(Object value, PropertyKey key) {
        // Writes to every child, modified ones included. Nothing is stored on this item itself.
        for (MediaItem item : items) {
            item.setProperty(value, key);
        }
    }

    @Override
    public void setProperty(PropertyKey key, double value) {
        for (MediaItem item : items) {
            item.setProperty(key, value);
        }
    }

    @Override
    public void setProperty(PropertyKey key, int value) {
        for (MediaItem item : items) {
            item.setProperty(key, value);
        }
    }

    @Override
    public void setProperty(PropertyKey key, long value) {
        for (MediaItem item : items) {
            item.setProperty(key, value);
        }
    }

    @Override
    public void setProperty(PropertyKey key, URL value) {
        for (MediaItem item : items) {
            item.setProperty(key, value);
        }
    }

    @Override
    public void setProperty(PropertyKey key, String value) {
        for (MediaItem item : items) {
            item.setProperty(key, value);
        }
    }

    @Override
    public void setProperty(PropertyKey key, Date value) {
        for (MediaItem item : items) {
            item.setProperty(key, value);
        }
    }

    // new

    public boolean addItem(MediaItem item) {
        return insertItem(item, false);
    }

    /**
     * Skips an item the list already contains by equals and returns false. The modified flag is
     * set before ranking because the rank depends on it. The item goes before the first child with
     * a strictly lower rank, so equal ranks keep arrival order: adding rank 55 to [105, 55]
     * appends it after the existing 55.
     */
    public boolean insertItem(MediaItem item, boolean modified) {
        boolean result = false;

        if (!items.contains(item)) {
            result = true;

            item.setModified(modified);

            // insert in order, higher sort order first
            boolean inserted = false;
            int order = getSortOrder(item);
            int idx = 0;
            for (MediaItem i : items) {
                if (order > getSortOrder(i)) {
                    items.add(idx, item);
                    inserted = true;
                    break;
                }
                idx++;
            }

            if (!inserted) {
                items.add(item);
            }
        }

        return result;
    }

    /**
     * Returns the live child list, the same one as getMediaItems.
     */
    public List<MediaItem> resolveOrientationFromFile() {
        return items;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    public List<MediaItem> getMediaItems() {
        return items;
    }

    /**
     * Returns a new list of the unmodified children, in rank order.
     */
    public List<MediaItem> getNonVirtualItems() {
        List<MediaItem> nonVirtualItems = new ArrayList<MediaItem>();

        for (MediaItem item : items) {
            if (!item.isModified()) {
                nonVirtualItems.add(item);
            }
        }

        return nonVirtualItems;
    }

    public MediaItem getPrimaryItem() {
        return findChildByType(8);
    }

    /**
     * Returns the first child, in rank order, whose state flags have bit 4 set, or null if there
     * is none.
     */
    public MediaItem getFirstFlaggedItem() {
        MediaItem flaggedItem = null;

        for (MediaItem item : items) {
            int stateFlags = item.getStateFlags();
            if ((stateFlags & 4) != 0) {
                flaggedItem = item;
                break;
            }
        }

        return flaggedItem;
    }

    @Override
    public URL getMediaProperty(PropertyKey key) {
        URL url = null;

        for (MediaItem item : items) {
            if ((url = item.getMediaProperty(key)) != null) {
                break;
            }
        }

        return url;
    }

    public void removeItem(MediaItem item) {
        items.remove(item);
    }

    @Override
    public Date getDateProperty(PropertyKey key) {
        Date date = null;

        for (MediaItem item : items) {
            if (!item.isModified()) {
                if ((date = item.getDateProperty(key)) != null) {
                    break;
                }
            }
        }

        return date;
    }

    @Override
    protected String getStringProperty(PropertyKey key) {
        String stringValue = null;

        // the string value is taken from the first unmodified
        // media item where it is not null
        for (MediaItem item : items) {
            if (!item.isModified()) {
                stringValue = (String) item.getProperties().get(key);
                if (stringValue != null) {
                    break;
                }
            }
        }

        return stringValue;
    }

    @Override
    public long getLongProperty(PropertyKey key) {
        long value = 0;

        for (MediaItem item : items) {
            if (!item.isModified()) {
                value = item.getLongProperty(key);
                if (value != 0) {
                    break;
                }
            }
        }
        return value;
    }

    @Override
    public int getIntProperty(PropertyKey key) {
        int value = 0;

        for (MediaItem item : items) {
            if (!item.isModified()) {
                value = item.getIntProperty(key);
                if (value != 0) {
                    break;
                }
            }
        }

        return value;
    }

    @Override
    public double getDoubleProperty(PropertyKey key) {
        double value = 0.0;

        for (MediaItem item : items) {
            if (!item.isModified()) {
                value = item.getDoubleProperty(key);
                if (value != 0.0) {
                    break;
                }
            }
        }

        return value;
    }

    @Override
    public String getTitle() {
        Object value = null;

        MediaItem item = getPrimaryItem();

        if ((item != null) && (!item.isModified())) {
            int flags = item.getStateFlags();
            if (((flags & 4) != 4) ||
                ((flags & 1) == 1)) {
                value = item.getProperty(MediaItem.title);
            }
        }

        if (value == null) {
            value = getStringProperty(MediaItem.title);
        }

        if (value == null) {
            value = getStringProperty(MediaItem.fileNameKey);
        }

        String title;
        if (value instanceof String) {
            title = (String) value;
        } else {
            AppLog.warning("RP-VideoPlayer", "Warning, media item title nor file name does not exist");
            title = "";
        }

        return title;
    }

    /**
     * Matches on each child's device id, not an item id. id must not be null, because equals is
     * called on it.
     */
    public MediaItem findItemById(String id) {
        MediaItem foundItem = null;

        for (MediaItem item : items) {
            if (id.equals(item.getDeviceId())) {
                foundItem = item;
                break;
            }
        }

        return foundItem;
    }

    @Override
    public String getDeviceId() {
        // get first non-null deviceId
        String deviceId = null;
        // Takes the first non-null id from any child, modified ones included.
        for (MediaItem item : items) {
            if ((deviceId = item.getDeviceId()) != null) {
                break;
            }
        }

        return deviceId;
    }

    @Override
    public Date getLastModificationDate() {
        return getLatestDateAttribute(MediaItem.lastModificationDate);
    }

    @Override
    public Date getLibraryInsertionDate() {
        Date selfInsertDate = null;
        Date curItemInsertDate;
        Date latestItemInsertDate = null;
        MediaItem primaryItem;
        MediaItem selfItem;

        // take the local media item's insert date, if it exists
        selfItem = getSelfIfLocal();
        primaryItem = getPrimaryItem();

        if ((selfItem != null) && (!selfItem.isModified())) {
            selfInsertDate = selfItem.getDateProperty(MediaItem.libraryInsertionDate);
        }

        // take the primary item insert date, unless the local item's
        // insert date is not later than it
        if ((primaryItem != null) && (!primaryItem.isModified())) {
            latestItemInsertDate = primaryItem.getDateProperty(MediaItem.libraryInsertionDate);
            if ((selfInsertDate != null) && ((latestItemInsertDate == null) || (!latestItemInsertDate.before(selfInsertDate)))) {
                latestItemInsertDate = selfInsertDate;
            }
        } else {
            latestItemInsertDate = selfInsertDate;
        }

        // if we haven't yet found a library insert date, go through all items and find the earliest
        if (latestItemInsertDate == null) {
            for (MediaItem item : items) {
                if (!item.isModified()) {
                    curItemInsertDate = item.getDateProperty(MediaItem.libraryInsertionDate);
                    // Keeps the running date unless the current date is strictly earlier, and a
                    // modified child carries the running date forward unchanged.
                    if ((latestItemInsertDate != null) && ((curItemInsertDate == null) || (!curItemInsertDate.before(latestItemInsertDate)))) {
                        curItemInsertDate = latestItemInsertDate;
                    }
                } else {
                    curItemInsertDate = latestItemInsertDate;
                }

                latestItemInsertDate = curItemInsertDate;
            }
        }

        return latestItemInsertDate;
    }

    @Override
    public int getDeviceKind() {
        // ORs the device types of those children whose device reports getState2() == 3; other
        // children add nothing.
        int devicesKind = 0;

        for (MediaItem item : items) {
            MediaDevice device = item.getMediaDevice();
            devicesKind |= ((device != null) && (device.getState2() == 3)) ? device.getType() : 0;
        }

        return devicesKind;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public MediaItem getSelfIfLocal() {
        return findChildByType(3);
    }

    @Override
    public URL getArtistArtworkUrl() {
        return findFirstUrl(MediaItem.artistArtworkUrlKey);
    }

    @Override
    public MediaItem getOriginalItem() {
        // Falls back to this virtual item itself when no child lives on the type-8 device.
        MediaItem primary = getPrimaryItem();
        return primary != null ? primary : this;
    }

    @Override
    public MediaItem getLocalItem() {
        return getSelfIfLocal();
    }

    @Override
    public MediaItem getCloudItem() {
        return getPrimaryItem();
    }

    public List<MediaItem> getChildItems() {
        return getMediaItems();
    }

    public List<MediaItem> getItems() {
        return getMediaItems();
    }

    /** The copy that holds the media: the local one, else the cloud one. */
    public MediaItem getRealItem() {
        MediaItem local = getSelfIfLocal();
        return local != null ? local : getPrimaryItem();
    }

    /**
     * Delegates to the inherited getUrl; this class does not override it.
     */
    public com.altarel.util.URL getSourceURL() {
        return getUrl();
    }
}
