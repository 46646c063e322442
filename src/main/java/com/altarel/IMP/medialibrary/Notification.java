/*
 * Models a notification about shared media as a record whose values live in property keys and are
 * read and written through the inherited getters and setters. The share event and the media entity
 * are looked up lazily through MediaLibrary queries and then cached in fields, so later calls skip
 * the query. The participant list is also filled on first use, either by the library when there
 * are several initiators or from the notification's own user fields when there is one. The display
 * name and media URL helpers combine these stored properties for the screens that show the
 * notification.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Notification for shared media records.
 */
public abstract class Notification extends MediaRecord {

    // Notification event id
    public static final PropertyKey notificationEventId = new PropertyKey("NOTIFICATIONEVENTID", 1L);

    // Notification property type
    public static final PropertyKey notificationPropertyType = new PropertyKey("PROPERTYNOTIFICATIONTYPE", 1L << 3);

    // Notification media-entity-pid
    public static final PropertyKey notificationMediaEntityPid = new PropertyKey("NOTIFICATIONMEDIAENTITYPID", 1L);

    // Notification media-entity-type
    public static final PropertyKey notificationMediaEntityType = new PropertyKey("NOTIFICATIONMEDIAENTITYTYPE", 1L);

    // Notification id
    public static final PropertyKey notificationId = new PropertyKey("NOTIFICATIONID", 1L);

    // Notification user id
    public static final PropertyKey notificationUserId = new PropertyKey("NOTIFICATIONUSERID", 1L << 6);

    // Notification user name
    public static final PropertyKey notificationUserName = new PropertyKey("NOTIFICATIONUSERNAME", 1L << 7);

    // Notification user first Name
    public static final PropertyKey notificationFirstName = new PropertyKey("NOTIFICATIONFIRSTNAME", 1L << 8);

    // Notification user last Name
    public static final PropertyKey notificationLastName = new PropertyKey("NOTIFICATIONLASTNAME", 1L << 9);

    // Notifications name
    public static final PropertyKey notificationsName = new PropertyKey("NOTIFICATIONSNAME", 1L << 10);

    // Release date
    public static final PropertyKey releaseDate = new PropertyKey("RELEASEDATE", 1L << 12);

    // Last modification date
    public static final PropertyKey lastModificationDate = new PropertyKey("LASTMODIFICATIONDATE", 1L << 13);

    // Notification comment
    public static final PropertyKey notificationComment = new PropertyKey("NOTIFICATIONCOMMENT", 1L << 14);

    // Notification flags
    public static final PropertyKey notificationFlags = new PropertyKey("NOTIFICATIONFLAGS", 1L << 15);

    /** The names the library gives these: the row id, the flags, and the keys a query loads. */
    public static final PropertyKey FLAGS = notificationFlags;
    /**
     * Its second argument is 0L, while every other key declared in this class passes a nonzero
     * value.
     */
    public static final PropertyKey QUERY_KEY = new PropertyKey("NOTIFICATION", 0L);

    // Notification user picture URL
    public static final PropertyKey notificationUserPictureUrl = new PropertyKey("NOTIFICATIONUSERPICTUREURL", 1L << 16);

    // Notification media URL
    public static final PropertyKey notificationMediaUrl = new PropertyKey("NOTIFICATIONMEDIAURL", 1L << 17);

    // Activity date
    public static final PropertyKey activityDate = new PropertyKey("ACTIVITYDATE", 1L << 18);

    // Notification title
    public static final PropertyKey notificationTitle = new PropertyKey("NOTIFICATIONTITLE", 1L << 19);

    // notificationCommentId
    public static final PropertyKey notificationCommentId = new PropertyKey("NOTIFICATIONCOMMENT_ID", 1L);

    // initiators count
    public static final PropertyKey initiatorsCount = new PropertyKey("INITIATORSCOUNT", 1L);

    // initiators
    static {
        new PropertyKey("INITIATORS", 1L);
    }

    // new media items count
    public static final PropertyKey newItemCount = new PropertyKey("NEWALITEMCOUNT", 1L);

    // Media values
    private List<URL> mediaUrlCache;

    /**
     * Stays null until loadParticipants or setParticipants fills it; loadParticipants only builds
     * a list while this is null.
     */
    protected List<ShareParticipant> participants;
    /**
     * Cache for getMediaEntity, which can also be set directly by setMediaEntity; once it is
     * non-null, no query is run again.
     */
    private MediaEntity mediaEntity;
    /**
     * Cache for getShareEvent, also set by setShareEvent; a failed lookup leaves it null, so the
     * next call queries again.
     */
    private ShareEvent shareEvent;

    /**
     * Delegates to the (ItemResult, boolean) constructor with a null cursor and true.
     */
    public Notification() {
        this(null, true);
    }

    public Notification(long parent, boolean isTransient, ItemResult cursor, MediaQueryOptions mediaQueryOptions) {
        super(parent, isTransient, cursor, mediaQueryOptions);
    }

    public Notification(ItemResult cursor, boolean fromDatabase) {
        super(cursor, fromDatabase);
    }

    /*
     * Support for sets.
     */

    public void setActivityDate(Date date) {
        setProperty(activityDate, date);
    }

    public void setFirstName(String name) {
        setProperty(notificationFirstName, name);
    }

    public void setLastName(String name) {
        setProperty(notificationLastName, name);
    }

    public void setMediaEntityPid(String pid) {
        setProperty(notificationMediaEntityPid, pid);
    }

    public void setId(String id) {
        setProperty(notificationId, id);
    }

    public void setNotificationsName(String name) {
        setProperty(notificationsName, name);
    }

    public void setTitle(String title) {
        setProperty(notificationTitle, title);
    }

    public void setUserId(String userId) {
        setProperty(notificationUserId, userId);
    }

    /*
     * Support for gets.
     */

    public Date getActivityDate() {
        return getDate(activityDate);
    }

    /**
     * Returns the cached event if there is one. Otherwise, when an event id is stored, it queries
     * record type 4 and then type 5 and keeps the first match, stopping at the first type that
     * finds one. The result is null when the notification has no event id or neither query
     * matches.
     */
    public ShareEvent getShareEvent() {
        if (shareEvent == null) {
            String eventId = getEventId();
            if (eventId != null) {
                // Look the event up under each of the two event record types
                int[] eventTypes = { 4, 5 };
                for (int eventType : eventTypes) {
                    MediaQuery query = new MediaQuery(eventType);
                    query.setLimit(4, 0);
                    query.setLimit(5, 0);
                    query.setLimit(7, 0);
                    query.setLimit(6, 0);

                    query.setLimit(9, 1);
                    query.setExclusive(false);
                    // Matches ShareEvent.eventId against this notification's event id.
                    query.addPredicate(new MediaPropertyPredicate(eventId, ShareEvent.eventId, 0));
                    // The result is cast to ShareEvent, so each queried record type must yield
                    // ShareEvent instances.
                    ShareEvent event = (ShareEvent) MediaLibrary.getInstance().queryAll(query).getFirst();
                    if (event != null) {
                        shareEvent = event;
                        break;
                    }
                }
            }
        }
        return shareEvent;
    }

    /**
     * Builds the name from the first and last name properties. For example, first "Ann" and last
     * "Lee" gives "Ann Lee", or "Lee Ann" in a CJK locale. A last name alone is used as is, and a
     * first name alone stays unchanged. With neither, it falls back to the notifications name and
     * then to the user name, and no honorific is added to those.
     */
    public String getDisplayName() {
        boolean name = true;
        String fullName = getFirstName();

        String lastName = getLastName();
        if ((lastName != null) && (lastName.length() > 0)) {
            if ((fullName != null) && (fullName.length() > 0)) {
                if (UIUtils.isCjkLocale()) { // Prepend for CJK
                    fullName = lastName + ' ' + fullName;
                } else {
                    fullName += ' ' + lastName; // otherwise Append for Latin
                }
            } else {
                fullName = lastName;
            }
        } else if ((fullName == null) || (fullName.length() <= 0)) {
            fullName = getNotificationsName();
            if (fullName == null) {
                fullName = getUserName();
            }

            // Clearing this flag keeps the honorific off the fallback names, which are not
            // personal names.
            name = false;
        }

        if (name) {
            String accountName = UIUtils.getAccountName();
            // If accountName = null then getAccount does not exist, if diff then
            // not from this account
            if ((accountName == null) || (accountName != null && !accountName.equals(getUserIdValue()))) {
                String honorific = App.getContext().getResources().getString(R.string.person_name_honorific);
                if (IMPUtil.isNotEmpty(honorific)) {
                    fullName += " " + honorific;
                }
            }
        }

        return fullName;
    }

    public String getEventId() {
        return getString(notificationEventId);
    }

    public String getFirstName() {
        return getString(notificationFirstName);
    }

    public int getFlags() {
        return getInt(notificationFlags);
    }

    /**
     * Always passes true, so the first call may query the library for participants.
     */
    public List<ShareParticipant> getParticipants() {
        return loadParticipants(true);
    }

    public int getInitiatorsCount() {
        return getInt(initiatorsCount);
    }

    public String getLastName() {
        return getString(notificationLastName);
    }

    /**
     * On first use it puts the stored PID in a one-element list and queries groups when the entity
     * type is 4, items otherwise. It caches the first result. An exception is logged and the
     * method returns whatever is cached, which is null on a first failure.
     */
    public MediaEntity getMediaEntity() {
        try {
            if (mediaEntity == null) {
                List<String> pids = new ArrayList<String>(1);

                String entityPid = getMediaEntityPid();
                MediaQuery query = null;
                if (entityPid != null) {
                    pids.add(entityPid);
                    query = (getMediaEntityType() == 4) ? MediaQuery.queryGroupsByNames(pids,
                            null) : MediaQuery.queryItemsByNames(pids, null);
                }
                mediaEntity = (MediaEntity) MediaLibrary.getInstance().queryAll(query).getFirst();
            }
        } catch (Exception e) {
            Logger.error("RP-MediaLibrary", "Failed to retrive entity for the Notification with PID: "
                    + getMediaEntityPid());
        }

        return mediaEntity;
    }

    public String getMediaEntityPid() {
        return getString(notificationMediaEntityPid);
    }

    public int getMediaEntityType() {
        return getInt(notificationMediaEntityType);
    }

    public String getNotificationId() {
        return getString(notificationId);
    }

    public URL getMediaUrl() {
        return getUrl(notificationMediaUrl);
    }

    public int getPropertyType() {
        return getInt(notificationPropertyType);
    }

    public String getNotificationsName() {
        return getString(notificationsName);
    }

    public String getTitle() {
        return getString(notificationTitle);
    }

    public String getUserIdValue() {
        return getString(notificationUserId);
    }

    public String getUserName() {
        return getString(notificationUserName);
    }

    public URL getUserPictureUrl() {
        return getUrl(notificationUserPictureUrl);
    }

    public void setMediaUrl(URL url) {
        setProperty(notificationMediaUrl, url);
    }

    /**
     * Set last modification date on sharing Notification
     */
    public void setLastModificationDate(Date modDate) {

        // A non-null date is stored only when checkDate returns non-null. A null date is always
        // stored, which clears the property.
        if (modDate != null) {
            Date oldDate = checkDate(modDate, lastModificationDate);
            if (oldDate != null) {
                setProperty(lastModificationDate, modDate);
            }
        } else {
            // Mod date is being cleared
            setProperty(lastModificationDate, modDate);
        }
    }

    /**
     * Set initiatorsCount on sharing Notification
     */
    public void setInitiatorsCount(int count) {
        setProperty(initiatorsCount, count);
    }

    public void setMediaEntityType(int type) {
        setProperty(notificationMediaEntityType, type);
    }

    /**
     * Package-private, so only code in this package can change the property type.
     */
    void setPropertyType(int propertyType) {
        setProperty(notificationPropertyType, propertyType);
    }

    /*
     * Private methods.
     */

    private ShareParticipant buildParticipant() {
        // Wraps this notification's user id, names and picture URL in a new participant. It
        // returns null when the user id is null, so a notification without a user id yields no
        // participant.
        String userId = getUserIdValue();
        String firstName = getFirstName();
        String lastName = getLastName();
        URL upictureUrl = getUserPictureUrl();

        // Create a participant to wrap the info from the notification
        ShareParticipant participant = null;

        if (userId != null) {
            participant = new ShareParticipant();
            participant.setSharedId(userId);
            participant.setFirstName(firstName);
            participant.setLastName(lastName);
            participant.setImageUrl(upictureUrl);

        }
        return participant;
    }

    public void setEventId(String eventId) {
        setProperty(notificationEventId, eventId);
    }

    public void setReleaseDate(Date date) {
        setProperty(releaseDate, date);
    }

    public void setParticipants(List<ShareParticipant> list) {
        participants = list;
    }

    public void setMediaEntity(MediaEntity entity) {
        mediaEntity = entity;
    }

    public void setFlags(int flags) {
        setProperty(notificationFlags, flags);
    }

    /**
     * Reuses the cache when it holds at least count URLs, and returns it as is even if it holds
     * more. For a group (type 4) whose entity loads as a MediaItemGroup, it uses the group's own
     * URLs. Otherwise, or if the group returns null, it repeats the notification's single media
     * URL: once for an item, count times for a group. For example, count 3 on a group whose entity
     * is not loaded gives [u, u, u].
     */
    public List<URL> getMediaUrls(int count) {
        if (mediaUrlCache == null || mediaUrlCache.size() < count) {
            int entityType = getMediaEntityType();
            boolean needUrls = true;
            boolean group = entityType == 4;
            if (group) {
                MediaEntity entity = getMediaEntity();
                needUrls = !(entity instanceof MediaItemGroup);
                if (!needUrls) {
                    mediaUrlCache = ((MediaItemGroup) entity).getUrls(count);
                    // A null list from the group falls back to the notification's own URL so the
                    // cache is never left null here.
                    if (mediaUrlCache == null) {
                        needUrls = true;
                    }
                }
            }

            if (needUrls) {
                mediaUrlCache = new ArrayList<URL>(count);
                mediaUrlCache.add(getMediaUrl());

                if (group) {
                    for (int i = 1; i < count; i++) {
                        mediaUrlCache.add(getMediaUrl());
                    }
                }
            }
        }

        return mediaUrlCache;
    }

    public void setUserPictureUrl(URL url) {
        setProperty(notificationUserPictureUrl, url);
    }

    /**
     * Returns the existing list if there is one. For a stored record (record id not 0) with b
     * true, it fills participants from the library when there is more than one initiator, or
     * builds one participant from this notification when there is exactly one. A count of 0 or
     * less loads nothing. Every path ends in a non-null list.
     */
    List<ShareParticipant> loadParticipants(boolean b) {

        if (participants == null) {
            if ((b) && (getRecordId() != 0L)) {
                try {
                    int initiatorCount = getInitiatorsCount();

                    if (initiatorCount > 1) {
                        // The library call receives this notification. If it leaves participants
                        // null, the check after the try block substitutes an empty list.
                        MediaLibrary.getInstance().fillNotificationParticipants(this, null, null);
                    } else if (initiatorCount == 1) {

                        // Create a participant to wrap the info from the notification
                        ShareParticipant participant = buildParticipant();
                        participants = new ArrayList<ShareParticipant>(1);
                        // A null participant (no user id) leaves the list empty rather than
                        // holding a null entry.
                        if (participant != null) {
                            participants.add(participant);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while loading is logged, and the empty-list fallback below still
                    // runs.
                    Logger.error("RP-MediaLibrary", "Delayed group loading failed", e);
                }

                if (participants == null) {
                    participants = new ArrayList<ShareParticipant>(0);
                }

            } else {
                // Unsaved records, or calls with b false, get an empty list without any query;
                // this caches the empty result, so a later call with true returns it too.
                participants = new ArrayList<ShareParticipant>(1);
            }
        }

        return participants;
    }

    public void setShareEvent(ShareEvent event) {
        this.shareEvent = event;
    }


    /**
     * Reads the same property as getPropertyType, so both return the same value.
     */
    @Override
    public int getTypeFlags() {
        return getInt(notificationPropertyType);
    }
}
