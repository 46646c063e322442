package com.altarel.IMP.medialibrary;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The ShareEvent class represents a share event.
 */
public abstract class ShareEvent extends MediaRecord {

    // Share Event Id
    public static final PropertyKey eventId = new PropertyKey("EVENTID", 1L);

    // Share Event Date
    public static final PropertyKey shareDate = new PropertyKey("SHAREDATE", 1L);

    // Share Event Note
    public static final PropertyKey shareNote = new PropertyKey("SHARENOTE", 1L);

    // Share Event Type
    public static final PropertyKey eventType = new PropertyKey("EVENTTYPE", 1L);

    // Share Event Flags
    public static final PropertyKey eventFlags = new PropertyKey("EVENTFLAGS", 1L);

    /** The shared entity's row id, the participant's row id, and the last update time. */
    public static final PropertyKey ENTITY_ID_KEY = new PropertyKey("ENTITYID", 1L);
    public static final PropertyKey PARTICIPANT_ID_KEY = new PropertyKey("PARTICIPANTID", 1L);
    public static final PropertyKey UPDATED_TIME_KEY = new PropertyKey("UPDATEDTIME", 1L);
    public static final PropertyKey SHARE_DATE = shareDate;
    /** The keys a share event query loads. */
    public static final PropertyKey QUERY_KEY = new PropertyKey("SHAREEVENT", 0L);

    // Share Event URL
    URL url;

    /**
     * Starts empty so getParticipant works before any list is set. setParticipants replaces it by
     * reference.
     */
    private List<ShareParticipant> participants = new ArrayList<ShareParticipant>();
    private List<MediaEntity> entities = new ArrayList<MediaEntity>();

    /**
     * Constructs an instance of this class for use on the client side.
     */
    public ShareEvent() {
    }

    public ShareEvent(Map<PropertyKey, Object> properties, boolean publicMutation) {
        super(properties, publicMutation);
    }

    public ShareEvent(long recordId, boolean isTransient, ItemResult itemResult, MediaQueryOptions queryOptions) {
        super(recordId, isTransient, itemResult, queryOptions);
    }

    /*
     * Support for sets.
     */

    public void setEventId(String eventId) {
        setProperty(ShareEvent.eventId, eventId);
    }

    /**
     * Sets the event flags.
     * 
     * @param flags
     *            the flags
     */
    public void setEventFlags(int flags) {
        setProperty(eventFlags, flags);
    }

    /**
     * Sets the share note.
     * 
     * @param note
     *            the note
     */
    public void setShareNote(String note) {
        setProperty(shareNote, note);
    }

    /**
     * Sets the event type.
     * 
     * @param type
     *            the event type
     */
    protected void setEventType(int type) {
        setProperty(eventType, type);
    }

    /**
     * Gets the event type.
     * 
     * @return the event type
     */
    public int getEventType() {
        return getInt(eventType);
    }

    /**
     * Gets the event flags.
     * 
     * @return the flags
     */
    public int getEventFlags() {
        return getInt(eventFlags);
    }

    /**
     * Gets the share date.
     * 
     * @return the share date
     */
    public Date getShareDate() {
        return getDate(shareDate);
    }

    public String getEventId() {
        return getString(eventId);
    }

    /**
     * Gets the share note.
     * 
     * @return the notes
     */
    public String getShareNote() {
        return getString(shareNote);
    }

    /**
     * Returns the first <code>ShareParticipant</code> associated with the event,
     * or <code>null</code> if there is none.
     * 
     * @return the participant associated with the event
     */
    public ShareParticipant getParticipant() {
        // Returns null when the list is empty.
        return (participants.size() > 0 ? participants.get(0) : null);
    }

    /**
     * Returns the list of participants associated with the event.
     * 
     * @return the list of participants
     */
    public final List<ShareParticipant> getParticipants() {
        return participants;
    }

    /**
     * Returns a localized URL parameter to match the device's locale.
     * 
     * @return a URL with a locale parameter.
     */
    public URL getLocalizedUrl() {
        // Returns null until setUrl has been given a non-null string.
        if (url != null) {
            // Build a new URL that carries the device language
            Map<String, String> params = new HashMap<String, String>(2);

            String lang = Locale.getDefault().getLanguage();
            if (lang == null) {
                lang = "en";
            } else if (lang.equalsIgnoreCase("zh") || lang.equalsIgnoreCase("zh_CN") || lang.equalsIgnoreCase("zh_tw")
                    || lang.equalsIgnoreCase("zh_hk")) {
                lang = "zh";
            }

            params.put("lang", lang);
            params.put("dest", "app");
            // Only the host and path of the stored URL are kept. The scheme becomes https, the
            // port is passed as -1, and any existing query is replaced by lang and dest=app. Under
            // a zh_TW locale the query holds lang=zh and dest=app.
            return new URL("https", url.getHost(), -1, url.getPath(), params, null);
        } else {
            return null;
        }
    }

    /**
     * Indicates whether the event is flagged.
     * 
     * @return <code>true</code> if the flagged bit is set
     */
    public boolean isFlagged() {
        // The flag is bit 0 (value 1) of the event flags.
        return (getEventFlags() & 1) != 0;
    }

    /**
     * Gets the time the event was added.
     * 
     * @return the added time
     */
    public long getAddedTime() {
        // The added time is the shared entity's row id, which is what event lists are matched on.
        return getLongValue(ENTITY_ID_KEY);
    }

    /**
     * Gets the universal id of this event.
     * 
     * @return the uuid
     */
    public long getUuid() {
        return getId();
    }

    /**
     * Indicates if the user owns the entity shared in this event.
     * 
     * @return true if the user owns the entity shared in this event
     */
    public boolean isOwned() {
        // The user owns what the user shared out.
        return isShareTo();
    }

    /**
     * Indicates if the user is public for this event.
     * 
     * @return true if the user is public for this event
     */
    public boolean isPublic() {
        // The public flag is bit 1 (value 2) of the event flags.
        return (getEventFlags() & 2) != 0;
    }

    public abstract boolean isShareFrom();

    public abstract boolean isShareTo();

    public abstract long getItemsSharedCount();

    public abstract long getSharedCount();

    /**
     * The share type is the event type: 1 for an item, 2 for a group.
     */
    public void setShareType(int type) {
        setIntValue(eventType, type);
    }

    public int getShareType() {
        return getEventType();
    }

    public long getEntityId() {
        return getLongValue(ENTITY_ID_KEY);
    }

    public void setEntityId(long id) {
        setLongValue(ENTITY_ID_KEY, id);
    }

    public long getParticipantId() {
        return getLongValue(PARTICIPANT_ID_KEY);
    }

    public void setParticipantId(long id) {
        setLongValue(PARTICIPANT_ID_KEY, id);
    }

    public long getUpdatedTime() {
        return getLongValue(UPDATED_TIME_KEY);
    }

    public void setUpdatedTime(long time) {
        setLongValue(UPDATED_TIME_KEY, time);
    }

    /**
     * Sets the share date.
     * 
     * @param date
     *            the share date
     */
    public void setShareDate(Date date) {
        if (date != null) {
            Date oldDate = checkDate(date, shareDate);
            if (oldDate != null) {
                setProperty(shareDate, date);
            }
        } else {
            // Share date is being cleared
            setProperty(shareDate, date);
        }
    }

    /**
     * Sets the list of participants associated with the event.
     * 
     * @param list
     *            a list of participant instances
     */
    public final void setParticipants(List<ShareParticipant> list) {
        // The caller's list is kept, not copied, so later changes to it show through
        // getParticipants.
        participants = list;
    }

    public void setMediaEntities(List<MediaEntity> mediaEntities) {
    }

    /**
     * Sets the URL parameter of this share event.
     * 
     * @param url
     *            a string representing the URL of this share event.
     */
    public void setUrl(String url) {
        // A null string leaves the previous URL in place.
        if (url != null) {
            this.url = new URL(url);
        }
    }

    public static final PropertyKey SHARE_INFO_KEY = new PropertyKey("SHAREINFO", 1L);

    private List<MediaRecord> updatedEntities;

    public void setShareInfo(String info) {
        setProperty(SHARE_INFO_KEY, info);
    }

    public String getShareInfo() {
        return getString(SHARE_INFO_KEY);
    }

    /** The entities and participants the last refresh of the event found. */
    public void setUpdatedEntities(List<MediaRecord> entities) {
        updatedEntities = entities;
    }

    public List<MediaRecord> getUpdatedEntities() {
        return updatedEntities;
    }

    /** The participants the lookup found are the event's participants (its sharer first). */
    public void setUpdatedParticipants(List<MediaRecord> participants) {
        List<ShareParticipant> list = new ArrayList<ShareParticipant>();
        for (MediaRecord record : participants) {
            if (record instanceof ShareParticipant) {
                list.add((ShareParticipant) record);
            }
        }
        setParticipants(list);
    }

    /** Shared out by the user. */
    public boolean isSharedByMe() {
        return isOwned();
    }

    public ShareParticipant getSharer() {
        return getParticipant();
    }

    public String getNote() {
        return getShareNote();
    }

    public void beginEdit() {
        beginUpdate();
    }

    public void endEdit() {
        endUpdate();
    }

    /** "public" or "private". */
    public String getPrivacy() {
        return isPublic() ? "public" : "private";
    }

    public String getAccessLevel() {
        return getPrivacy();
    }
}
