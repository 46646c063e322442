/*
 * Abstract base for library entities, kept as named properties in the MediaRecord store that it
 * extends. Typed getters and setters read and write PropertyKey values through getStringValue,
 * getIntValue, setDateValue and similar calls. Several yes/no states are single bits packed into
 * the FLAGS int and tested with masks. Share participants, the share event, relations and the lock
 * count live in plain fields, not in the property store. The SHARED_DATE lookup is routed to the
 * share event, and the many capability queries return fixed defaults that subclasses can override.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public abstract class MediaEntity extends MediaRecord
{
    
    /**
     * Each key pairs a name with a bit: GLOBAL_PERSISTENT_ID through FLAGS take the consecutive
     * bits 1<<2 to 1<<10, the keys below use 1<<11, 1<<12, 1<<1 or 1, and several of them share 1.
     */
    public static final PropertyKey GLOBAL_PERSISTENT_ID = new PropertyKey("GLOBALPERSISTENTID", 1 << 2);
    public static final PropertyKey PERSISTENT_ID        = new PropertyKey("PERSISTENTID", 1 << 3);
    public static final PropertyKey TITLE                = new PropertyKey("TITLE", 1 << 4);
    public static final PropertyKey DEVICE_ID            = new PropertyKey("DEVICEID", 1 << 5);
    public static final PropertyKey LAST_MODIFICATION_DATE = new PropertyKey("LASTMODIFICATIONDATE", 1 << 6);
    public static final PropertyKey LIBRARY_INSERTION_DATE = new PropertyKey("LIBRARYINSERTIONDATE", 1 << 7);
    public static final PropertyKey DESCRIPTION          = new PropertyKey("DESCRIPTION", 1 << 8);
    public static final PropertyKey SHARE_STATE          = new PropertyKey("SHARESTATE", 1 << 9);
    public static final PropertyKey FLAGS                = new PropertyKey("FLAGS", 1 << 10);
    /**
     * setTitle writes this key and clearNormalizedTitle nulls it; it is never set from outside.
     */
    public static final PropertyKey TITLE_NORMALIZED = new PropertyKey("TITLE_NORMALIZED",1);
    public static final PropertyKey LOCATION_NAME = new PropertyKey("LOCATION_NAME",1<<11);
    public static final PropertyKey CITY = new PropertyKey("CITY",1);
    public static final PropertyKey REGION = new PropertyKey("REGION",1);
    public static final PropertyKey COUNTRY = new PropertyKey("COUNTRY",1);
    public static final PropertyKey RELEASE_DATE = new PropertyKey("RELEASEDATE",1<<12);
    public static final PropertyKey OWNER_ID = new PropertyKey("OWNERID",1<<1);
    public static final PropertyKey SHARED_DATE = new PropertyKey("SHAREDDATE",1);
    
    /**
     * These lists are plain fields, not properties, so they are created lazily by the getters and
     * replaced wholesale by the setters.
     */
    private List<ShareParticipant> shareParticipants;
    private List<ShareParticipant> otherParticipants;
    
    /**
     * The share event backs isShareActive, getShareEventName, getSharedByEvent,
     * getSharedWithEvent, getSharedDate and SHARED_DATE lookups.
     */
    private ShareEvent shareEvent;
    
    public MediaEntity() {
        // The cast picks the ItemResult overload, because a bare null would also match the Map
        // constructor; the row is null with idsOnly true.
        this((ItemResult) null, true);

    }
    
    public MediaEntity(ItemResult row, boolean idsOnly)
    {
        super(row, idsOnly);
    }
    
    public MediaEntity(java.util.Map<PropertyKey, Object> properties, boolean publicMutation)
    {
        super(properties, publicMutation);
    }
    
    public MediaEntity(long pid, boolean oid, ItemResult result, MediaQueryOptions options)
    {
        super(pid, oid, result, options);
    }
    
    public int getShareState()
    {
        return getIntValue(SHARE_STATE);
    }
    
    public List<ShareParticipant> getShareParticipants()
    {
        // Created on first use with capacity 1, so callers always get a list they can add to, and
        // later calls return that same instance.
        if (shareParticipants == null)
        {
            shareParticipants = new ArrayList<ShareParticipant>(1);
        }
        return shareParticipants;
    }
    
    public List<ShareParticipant> getOtherParticipants()
    {
        if (otherParticipants == null)
        {
            otherParticipants = new ArrayList<ShareParticipant>(1);
        }
        return otherParticipants;
    }
    
    public boolean isExportable() {
        return false;
    }
    
    public String getTitle()
    {
        return getStringValue(TITLE);
    }

    /** The title shown for the entity; containers may show another than their stored title. */
    public String getDisplayTitle()
    {
        return getTitle();
    }
    
    public final boolean isHidden()
    {
        // Bit test, for example flags 0x25 & 0x20 = 0x20 gives true, while 0x05 gives false.
        return (getFlags() & 0x20) != 0;
    }
    
    public boolean isExplicit()
    {
        return (getFlags() & 0x80000) != 0;
    }
    
    public boolean isShareActive()
    {
        ShareEvent e = getShareEvent();
        // With no event this is false; otherwise the event must be owned and not flagged.
        return e != null && e.isOwned() && !e.isFlagged();
    }
    
    public boolean isMarked()
    {
        return (getFlags() & 0x800000) != 0;
    }
    
    public void setLastModificationDate(Date date)
    {
        if (date != null)
        {
            // A non-null date is stored only when checkDate returns non-null, and what is stored
            // is the argument, not the checked value.
            Date current = checkDate(date, LAST_MODIFICATION_DATE);
            if (current != null)
            {
                setDateValue(LAST_MODIFICATION_DATE, date);
            }
        }
        else
        {
            // A null date skips the check and clears the stored value.
            setDateValue(LAST_MODIFICATION_DATE, date);
        }
    }
    
    public void setLibraryInsertionDate(Date date)
    {
        if (date != null)
        {
            // Same rule as setLastModificationDate: non-null dates go through checkDate, and null
            // clears.
            Date current = checkDate(date, LIBRARY_INSERTION_DATE);
            if (current != null)
            {
                setDateValue(LIBRARY_INSERTION_DATE, date);
            }
        }
        else
        {
            setDateValue(LIBRARY_INSERTION_DATE, date);
        }
    }
    
    public void setGlobalPersistentId(String id)
    {
        setStringValue(GLOBAL_PERSISTENT_ID, id);
    }
    
    protected void clearNormalizedTitle()
    {
        setStringValue(TITLE_NORMALIZED,(String)null);
    }
    
    public void setLocationNameValue(String name)
    {
        setStringValue(LOCATION_NAME,name);
        // the normalized title is invalidated when the name value changes
        clearNormalizedTitle();
    }
    
    public void setOwnerId(String ownerId)
    {
        setStringValue(OWNER_ID,ownerId);
    }
    
    public void setPersistentId(String pid)
    {
        setStringValue(PERSISTENT_ID, pid);
    }
    
    public void setTitle(String title)
    {
        // A null title clears both the title and its normalized form.
        setStringValue(TITLE, title);
        // what text search matches (" word"): the title after a space, without diacritics
        setStringValue(TITLE_NORMALIZED, title != null ? " " + IMPUtil.removeDiacritics(title) : null);
    }
    
    @Override
    public Object getProperty(PropertyKey key)
    {
        Object value = null;
        // SHARED_DATE is not read from the store but taken from the current share event, so it
        // follows setShareEvent; every other key is handled by MediaRecord.
        if (SHARED_DATE.equals(key))
        {
            value = getSharedDate();
        }
        else
        {
            value = super.getProperty(key);
        }
        
        return value;
    }
    
    public String getDisplayName()
    {
        return getTitle();
    }
    
    public ShareEvent getShareEvent()
    {
        return shareEvent;
    }
    
    public String getDescription()
    {
        return getStringValue(DESCRIPTION);
    }
    
    public final Device getDevice()
    {
        
        // The device is looked up on each call by the stored DEVICE_ID in DeviceManager's shared
        // instance, and nothing is cached here.
        return DeviceManager.getInstance().getDevice(getDeviceId());
    }
    
    public String getDeviceId()
    {
        return getStringValue(DEVICE_ID);
    }
    
    public int getDeviceCode()
    {
        // Stays 0 when no device is found for the id, so device-mask tests against this code never
        // match such an entity.
        int retVal = 0;
        Device device = getDevice();
        
        if (device != null)
        {
            retVal = device.getType();
        }
        
        return retVal;
    }
    
    /**
     * The share state bits under the names the library and the cloud device use: 1 shared,
     * 2 has share participants, 4 has participants who shared with us.
     */
    public int getStateFlags()
    {
        return getShareState();
    }
    
    public int getSharingFlags()
    {
        return getShareState();
    }
    
    public int getFlags()
    {
        return getIntValue(FLAGS);
    }
    
    public String getGlobalPersistentId()
    {
        return getStringValue(GLOBAL_PERSISTENT_ID);
    }
    
    /**
     * Return the date this object's data was last modified.
     * 
     * @return the date of the last modification
     */
    public Date getLastModificationDate()
    {
        return getDateValue(LAST_MODIFICATION_DATE);
    }
    
    public Date getLibraryInsertionDate()
    {
        return getDateValue(LIBRARY_INSERTION_DATE);
    }
    
    public String getLocationLabel()
    {
        return "";
    }
    
    public String getOwnerId()
    {
        return getStringValue(OWNER_ID);
    }
    
    public String getPersistentId()
    {
        return getStringValue(PERSISTENT_ID);
    }
    
    public String getShareEventName()
    {
        String ret = null;
        ShareEvent se = getShareEvent();
        if (se != null)
        {
            ret = se.getEventId();
        }
        return ret;
    }
    
    public ShareEvent getSharedByEvent()
    {
        ShareEvent event = getShareEvent();
        // Returns the event only when it is a ShareFromEvent; getSharedWithEvent does the same for
        // ShareToEvent.
        return event instanceof ShareFromEvent ? event : null;
    }

    public Date getReleaseDate()
    {
        return getDateValue(RELEASE_DATE);
    }
    
    public ShareEvent getSharedWithEvent()
    {
        ShareEvent event = getShareEvent();
        return event instanceof ShareToEvent ? event : null;
    }
    
    public Date getSharedDate()
    {
        ShareEvent se = getShareEvent();
        
        // Null when the entity has no share event.
        return se != null? se.getShareDate(): null;
    }

    public void setReleaseDate(Date date)
    {
        setDateValue(RELEASE_DATE, date);
    }

    /**
     * mark/unmark an item
     */
    public final void setMarked(boolean mark)
    {
        int flags = getFlags();
        // Only bit 0x800000 changes, for example 0x20 becomes 0x800020 when marked and goes back
        // to 0x20 when unmarked.
        setFlags(mark? flags | 0x800000 : flags & ~0x800000);
    }
    
    public void setDescription(String descr)
    {
        setStringValue(DESCRIPTION,descr);
    }
    
    public void setShareState(int state)
    {
        setIntValue(SHARE_STATE,state);
    }
    
    public void setFlags(int flags)
    {
        setIntValue(FLAGS,flags);
    }
    
    public final void setDeviceId(String deviceId)
    {
        setStringValue(DEVICE_ID, deviceId);
    }
    
    public void addShareState(int state)
    {
        // ORs the new bits into the old state, so bits are never cleared here (state 1 plus 2
        // gives 3); use setShareState to remove bits.
        setShareState(state | getShareState());
    }

    public void setShareParticipants(List<ShareParticipant> participants)
    {
        shareParticipants = participants;
    }
    
    public void setOtherParticipants(List<ShareParticipant> participants)
    {
        otherParticipants = participants;
    }
    
    public void addShareParticipant(ShareParticipant participant)
    {
        // Null participants are ignored, and the list is created only when the first real
        // participant arrives.
        if (participant != null)
        {
            if (shareParticipants == null)
            {
                shareParticipants = new ArrayList<ShareParticipant>(1);
            }
            shareParticipants.add(participant);
        }
    }
    
    
    public void addOtherParticipant(ShareParticipant participant)
    {
        if (participant != null)
        {
            if (otherParticipants == null)
            {
                otherParticipants = new ArrayList<ShareParticipant>(1);
            }
            otherParticipants.add(participant);
        }
    }
    
    public void setShareEvent(ShareEvent evt)
    {
        shareEvent = evt;
    }

    public void setExplicit(boolean explicit)
    {
        int flags = getFlags();
        // Same pattern as setMarked, but on bit 0x80000.
        setFlags(explicit ? flags | 0x80000 : flags & ~0x80000);
    }

    @Override
    protected long getPropertyMask(ItemResult row, boolean queryacc)
    {
        // These three keys, together with the row and the queryacc flag, are what
        // computePropertyMask works from for this class.
        HashSet<PropertyKey> keys = new HashSet<PropertyKey>(3);
        keys.add(LAST_MODIFICATION_DATE);
        keys.add(LIBRARY_INSERTION_DATE);
        keys.add(TITLE_NORMALIZED);
        
        return computePropertyMask(row, keys, queryacc);
    }
    
    public double getDefaultDistance() {
        return 0;
    }
    
    public boolean isFavorite() {
        return false;
    }
    
    public boolean isLocked() {
        // Locked while any lock call still lacks its matching unlock; two locks need two unlocks.
        return lockCount > 0;
    }

    private int lockCount;

    /** Holds the entity against changes from elsewhere until the matching unlock (saves nest). */
    public synchronized void lock() {
        lockCount++;
    }

    public synchronized void unlock() {
        // Extra unlocks are ignored, so the count never drops below zero.
        if (lockCount > 0) {
            lockCount--;
        }
    }
    
    public boolean isPlayable() {
        return false;
    }
    
    public boolean isDownloaded() {
        return false;
    }
    
    public boolean isSyncable() {
        return false;
    }
    
    public boolean isShareable() {
        return false;
    }
    
    public boolean isDeletable() {
        return false;
    }
    
    public boolean isPurchased() {
        return false;
    }
    
    public boolean isRenamable() {
        return false;
    }
    
    public boolean isEditable() {
        return false;
    }
    
    public boolean isRemote() {
        return false;
    }
    
    public static final PropertyKey PINNED = new PropertyKey("PINNED", 1);

    public boolean isPinned() {
        // Stored as 1 or 0 by setPinned; any non-zero value reads as pinned.
        return getIntValue(PINNED) != 0;
    }

    public void setPinned(boolean pinned) {
        setProperty(PINNED, pinned ? 1 : 0);
    }
    
    /** A stickered photo project (EditorModel says yes). */
    public boolean isStickeredPhoto() {
        return false;
    }

    public boolean isArchived() {
        return false;
    }
    
    public boolean isSubscribed() {
        return false;
    }
    
    public boolean isVisible() {
        return false;
    }
    
    public boolean isSelectable() {
        return false;
    }
    
    @Override
    void applyProperties(ItemResult row, MediaQueryOptions options) {
        
    }
    
    public boolean isSearchable()
    {
        return false;
    }
    
    public boolean isContainer() {
        return false;
    }
 

    public static final PropertyKey PLATFORMS = new PropertyKey("PLATFORMS", 1);
    public static final PropertyKey SHARED_FROM = new PropertyKey("SHAREDFROM", 1);
    public static final PropertyKey ALTERNATE_ID = new PropertyKey("ALTERNATEID", 1);
    public static final PropertyKey DOWNLOAD_STATUS = new PropertyKey("DOWNLOADSTATUS", 1);

    /** Platform bits the entity is on (8: the cloud). */
    public int getPlatforms() {
        return getIntValue(PLATFORMS);
    }

    public void setPlatforms(int platforms) {
        setProperty(PLATFORMS, platforms);
    }

    /** Id of the user who shared the entity with this one, or null. */
    public String getSharedFrom() {
        return getStringValue(SHARED_FROM);
    }

    /** The id a copy on another device goes by; the persistent id when none is stored. */
    public String getAlternateId() {
        String id = getStringValue(ALTERNATE_ID);
        // With no stored alternate id the persistent id is returned, for example stored null and
        // persistent id "P1" gives "P1".
        return id != null ? id : getPersistentId();
    }

    /**
     * 0 while the entity is not downloaded (its tile takes no input, MediaTileView.isNotDownloaded),
     * otherwise the download's state; an entity with no recorded status is present (1).
     */
    public int getDownloadStatus() {
        // Presence is checked through getProperty first, so a missing status reads as 1 rather
        // than whatever getIntValue yields for an absent key.
        return getProperty(DOWNLOAD_STATUS) != null ? getIntValue(DOWNLOAD_STATUS) : 1;
    }

    /** The location name shown for the entity. */
    public String getLocation() {
        return getLocationLabel();
    }

    /** The line shown under the title in search: the description, else the location. */
    public String getDetails() {
        String details = getDescription();
        // An empty description counts as missing, and the fallback goes through getLocation to
        // getLocationLabel, which returns "" here.
        return details != null && details.length() > 0 ? details : getLocation();
    }

    public boolean isUndated() {
        // The base start date is the release date, so a subclass that overrides getStartDate also
        // changes what counts as undated.
        return getStartDate() == null;
    }

    public Date getStartDate() {
        return getReleaseDate();
    }

    /** Resolved: the entity's record is complete (not a placeholder awaiting its source). */
    public boolean isResolved() {
        // Negation of MediaRecord's isTransient.
        return !isTransient();
    }

    /** In the trash: flag 0x2000000. */
    public boolean isTrashed() {
        return (getFlags() & 0x2000000) != 0;
    }

    /** Protected from changes: flag 0x4000000. */
    public boolean isProtected() {
        return (getFlags() & 0x4000000) != 0;
    }

    public boolean isProject() {
        return false;
    }

    public boolean isCollage() {
        return false;
    }

    public boolean isCollagePhoto() {
        return false;
    }

    public boolean isSavedStory() {
        return false;
    }

    public boolean isRealTimesVideo() {
        return false;
    }

    public boolean isStoryVideo() {
        // By default a story video is whatever isRealTimesVideo reports.
        return isRealTimesVideo();
    }

    private List<MediaEntity> primaryRelations;
    private List<MediaEntity> secondaryRelations;

    /** Entities the entity is a part of (collages, stories). */
    public List<MediaEntity> getPrimaryRelations() {
        // Created lazily on first access, like the participant lists, so the returned list is
        // never null.
        if (primaryRelations == null) {
            primaryRelations = new ArrayList<MediaEntity>();
        }
        return primaryRelations;
    }

    /** Entities that use the entity less directly. */
    public List<MediaEntity> getSecondaryRelations() {
        if (secondaryRelations == null) {
            secondaryRelations = new ArrayList<MediaEntity>();
        }
        return secondaryRelations;
    }
}
