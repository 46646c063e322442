/*
 * Holds the settings for one media-content query that view controllers build up and copy:
 * device-selection bits, a content type, paging counts, a sort descriptor and three predicate
 * sets. The copy constructor gives the new descriptor its own predicate sets and its own query
 * options object, but shares the sort descriptor, item group and user data references with the
 * source. Several accessor pairs read or write the same field under different names, so a value
 * set through one name shows up through the others; setMediaTypeMask and setItemLimit, for
 * example, both store itemLimit. The primary and secondary sets hold at most one predicate each,
 * and getShareParticipantNames turns the primary one into a library query.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.sql.MediaPropertyKeys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class MediaContentQueryDescriptor {

    /**
     * Device-type bit mask; setIncludesLocal treats bit 0 as the local bit. The default 32771 has
     * bits 0, 1 and 15 set (1 + 2 + 32768).
     */
    private int flags;
    private boolean active;
    private int contentType;
    private int resultLimit;
    /**
     * Also serves as the media type mask through setMediaTypeMask and getMediaTypeMask. It
     * defaults to -1.
     */
    private int itemLimit;
    private int startIndex;
    private int skipCount;
    private boolean sortAscending;
    private MediaContentSortDescriptor sortDescriptor;
    /**
     * Used as a holder for zero or one predicate. The setter replaces or clears the whole set, and
     * the getter returns its single element.
     */
    private HashSet<MediaPropertyPredicate> primaryPredicate;
    private HashSet<MediaPropertyPredicate> secondaryPredicate;
    /**
     * Additional predicates with no size limit. Adding an equal predicate twice keeps one copy,
     * because this is a HashSet.
     */
    private HashSet<MediaPropertyPredicate> predicates;
    private int offset;
    private String deviceId;
    private MediaItemGroup itemGroup;
    private boolean expanded;
    private Object userData;
    private MediaQueryOptions queryOptions;
    private boolean includeUnavailable;
    /**
     * Also written by setGroupingMode. The default is -1.
     */
    private int sectionIndex;
    private boolean filtered;
    private String title;
    private boolean grouped;
    private int sortMode;
    private boolean sectioningEnabled;
    private boolean groupingEnabled;
    private boolean queryOptionsEnabled;

    public MediaContentQueryDescriptor() {
        contentType = 1;
        flags = 32771;
        itemLimit = -1;
        startIndex = 0;
        skipCount = 0;
        sortAscending = true;
        // The default sort uses field 0, which maps to the release date key in both primary and
        // secondary slots. It sorts descending, and the two-argument constructor puts nulls last.
        sortDescriptor = new MediaContentSortDescriptor(0, false);
        primaryPredicate = new HashSet<MediaPropertyPredicate>();
        secondaryPredicate = new HashSet<MediaPropertyPredicate>();
        predicates = new HashSet<MediaPropertyPredicate>();
        offset = 0;
        includeUnavailable = true;
        sectionIndex = -1;
        resultLimit = 0;
        queryOptions = new MediaQueryOptions();
    }

    /**
     * Each predicate set is copied, so adding to the copy's sets leaves the source unchanged.
     * sortDescriptor's fields are final, so sharing the reference cannot let one descriptor's sort
     * change through the other; setSortDescriptor only swaps the reference.
     */
    public MediaContentQueryDescriptor(MediaContentQueryDescriptor src) {
        userData = src.userData;
        contentType = src.contentType;
        flags = src.flags;
        itemLimit = src.itemLimit;
        skipCount = src.skipCount;
        startIndex = src.startIndex;
        sortDescriptor = src.sortDescriptor;
        primaryPredicate = new HashSet<MediaPropertyPredicate>(src.primaryPredicate);
        secondaryPredicate = new HashSet<MediaPropertyPredicate>(src.secondaryPredicate);
        predicates = new HashSet<MediaPropertyPredicate>(src.predicates);
        sortMode = src.sortMode;
        sectioningEnabled = src.sectioningEnabled;
        groupingEnabled = src.groupingEnabled;
        queryOptionsEnabled = src.queryOptionsEnabled;
        offset = src.offset;
        sortAscending = src.sortAscending;
        deviceId = src.deviceId;
        itemGroup = src.itemGroup;
        expanded = src.expanded;
        active = src.active;
        includeUnavailable = src.includeUnavailable;
        filtered = src.filtered;
        resultLimit = src.resultLimit;
        grouped = src.grouped;
        queryOptions = new MediaQueryOptions(src.queryOptions);
        sectionIndex = src.sectionIndex;
        title = src.title;
    }

    public boolean isActive() {
        return active;
    }

    public int getContentType() {
        return contentType;
    }

    public int getResultLimit() {
        return resultLimit;
    }

    public String getTitle() {
        return title;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setItemLimit(int itemLimit) {
        this.itemLimit = itemLimit;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    /**
     * Resolves the device through DeviceManager on every call rather than caching it. A null
     * deviceId returns null without consulting the manager.
     */
    public Device getDevice() {
        return deviceId != null ? DeviceManager.getInstance().getDevice(deviceId) : null;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    public int getFlags() {
        return flags;
    }

    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    public void setIncludeUnavailable(boolean includeUnavailable) {
        this.includeUnavailable = includeUnavailable;
    }

    public MediaItemGroup getItemGroup() {
        return itemGroup;
    }

    public int getOffset() {
        return offset;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public int getItemLimit() {
        return itemLimit;
    }

    /**
     * Returns the live set, so anything added or removed through it changes this descriptor.
     */
    public HashSet<MediaPropertyPredicate> getPredicates() {
        return predicates;
    }

    public MediaQueryOptions getQueryOptions() {
        return queryOptions;
    }

    public void setSortDescriptor(MediaContentSortDescriptor sortDescriptor) {
        this.sortDescriptor = sortDescriptor;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isFiltered() {
        return filtered;
    }

    /**
     * Stores a copy, so later changes to the caller's options object do not reach this descriptor.
     */
    public void setQueryOptions(MediaQueryOptions options) {
        queryOptions = new MediaQueryOptions(options);
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void addPredicate(MediaPropertyPredicate predicate) {
        predicates.add(predicate);
    }

    /**
     * A null argument empties the current set in place. A non-null one replaces the set with a
     * fresh one-element set, so an earlier predicate is dropped rather than accumulated.
     */
    public void setPrimaryPredicate(MediaPropertyPredicate predicate) {
        if (predicate == null) {
            primaryPredicate.clear();
        } else {
            primaryPredicate = new HashSet<MediaPropertyPredicate>(1);
            primaryPredicate.add(predicate);
        }
    }

    public void setSecondaryPredicate(MediaPropertyPredicate mediaPropertyPredicate) {
        if (mediaPropertyPredicate == null) {
            secondaryPredicate.clear();
        } else {
            secondaryPredicate = new HashSet<MediaPropertyPredicate>(1);
            secondaryPredicate.add(mediaPropertyPredicate);
        }
    }

    public void clearPrimaryAndSecondaryPredicates() {
        setPrimaryPredicate(null);
        setSecondaryPredicate(null);
    }

    /**
     * The set holds at most one element, so HashSet iteration order does not matter. An empty set
     * gives null.
     */
    public MediaPropertyPredicate getPrimaryPredicate() {
        Iterator it = primaryPredicate.iterator();
        return it.hasNext() ? (MediaPropertyPredicate) it.next() : null;
    }

    public MediaPropertyPredicate getSecondaryPredicate() {
        Iterator it = secondaryPredicate.iterator();
        return it.hasNext() ? (MediaPropertyPredicate) it.next() : null;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public MediaContentSortDescriptor getSortDescriptor() {
        return sortDescriptor;
    }

    public Object getUserData() {
        return userData;
    }

    /**
     * Builds a query of kind 2 with one predicate that compares the primary predicate's value to
     * SHARE_ID using comparison code 5. It then collects the name of each result, casting every
     * result to ShareParticipant. With no primary predicate, or one whose value is null, it
     * returns an empty list without querying.
     */
    public List<String> getShareParticipantNames() {
        List<String> arrayList;
        MediaPropertyPredicate predicate = getPrimaryPredicate();
        if (predicate != null && predicate.getValue() != null) {
            // Look up the share participants matching the primary predicate's value
            MediaQuery mediaQuery = new MediaQuery(2);
            mediaQuery.addPredicate(new MediaPropertyPredicate(predicate.getValue(), MediaPropertyKeys.SHARE_ID, 5));
            Iterator it = MediaLibrary.getInstance().queryAll(mediaQuery).iterator();
            arrayList = new ArrayList<String>();
            while (it.hasNext()) {
                arrayList.add(((ShareParticipant) it.next()).getName());
            }
        } else {
            arrayList = new ArrayList<String>();
        }
        return arrayList;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public boolean isIncludeUnavailable() {
        return includeUnavailable;
    }

    public boolean isGrouped() {
        return grouped;
    }

    public boolean isExpanded() {
        return expanded;
    }

    // The names the page controllers use for the query's settings: the device type mask is the
    // flags the devices are picked by, the media type mask is the type the item query asks for,
    // the filter flags are the content type bits, and the grouping mode is the group type.

    public void setDeviceTypeMask(int mask) {
        this.flags = mask;
    }

    public int getDeviceTypeMask() {
        return flags;
    }

    /**
     * Shares storage with itemLimit, so getItemLimit returns whatever is set here.
     */
    public void setMediaTypeMask(int mask) {
        this.itemLimit = mask;
    }

    public int getMediaTypeMask() {
        return itemLimit;
    }

    /**
     * Writes contentType, which is read back through getContentType.
     */
    public void setFilterFlags(int filterFlags) {
        this.contentType = filterFlags;
    }

    /**
     * Writes sectionIndex, which is read back through getSectionIndex.
     */
    public void setGroupingMode(int mode) {
        this.sectionIndex = mode;
    }

    /**
     * sortMode is separate from sortDescriptor; only the copy constructor and getSortMode read it.
     */
    public void setSortOrder(int sortMode) {
        this.sortMode = sortMode;
    }

    public int getSortMode() {
        return sortMode;
    }

    /** Sectioning is the expanded flag the query reads when it generates the sections. */
    public void setSectioningEnabled(boolean enabled) {
        this.expanded = enabled;
    }

    public boolean isSectioningEnabled() {
        return expanded;
    }

    public void setGroupingEnabled(boolean enabled) {
        this.groupingEnabled = enabled;
    }

    public boolean isGroupingEnabled() {
        return groupingEnabled;
    }

    public void setQueryOptionsEnabled(boolean enabled) {
        this.queryOptionsEnabled = enabled;
    }

    public boolean isQueryOptionsEnabled() {
        return queryOptionsEnabled;
    }

    // The names the pickers use: media types is the media type mask, type options the content
    // type bits, a filter other than 0 marks a filtered query, grouping by date is sectioning, and
    // local (device type bit 1) and remote (every other device type) pick the devices.

    public void setMediaTypes(int mediaTypes) {
        setMediaTypeMask(mediaTypes);
    }

    public void setTypeOptions(int typeOptions) {
        setFilterFlags(typeOptions);
    }

    /**
     * Any non-zero value marks the query filtered, and 0 clears the flag. The filter value itself
     * is not kept.
     */
    public void setFilter(int filter) {
        setFiltered(filter != 0);
    }

    public void setGroupsByDate(boolean groupsByDate) {
        setSectioningEnabled(groupsByDate);
    }

    public void setIncludesLocal(boolean includesLocal) {
        // Changes only bit 0. For example, 32771 with false becomes 32770, and with true it stays
        // 32771.
        flags = includesLocal ? (flags | 1) : (flags & ~1);
    }

    public void setIncludesRemote(boolean includesRemote) {
        // True ORs in every bit except bit 0 (~1) and leaves bit 0 as it was. False keeps only bit
        // 0, so 32771 becomes 1.
        flags = includesRemote ? (flags | ~1) : (flags & 1);
    }

    /**
     * Replaces the additional predicates with this one.
     */
    public void setPredicate(MediaPropertyPredicate predicate) {
        // Clearing first means that afterwards the set holds only this predicate.
        predicates.clear();
        addPredicate(predicate);
    }

    /**
     * The get-prefixed boolean accessors below return the same fields as their is-prefixed
     * counterparts.
     */
    public boolean getActive() {
        return active;
    }

    public boolean getGrouped() {
        return grouped;
    }

    public boolean getIncludeUnavailable() {
        return includeUnavailable;
    }

    public boolean getFiltered() {
        return filtered;
    }

    public boolean getSortAscending() {
        return sortAscending;
    }

    public boolean getExpanded() {
        return expanded;
    }
}
