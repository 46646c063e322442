/*
 * Models one person in media sharing: a property-backed entity that holds contact and account
 * fields, share status and dates, plus two lists of media items tied to that person. Scalar fields
 * are read and written through the inherited property map under the static keys, while the two
 * item lists live in fields that every constructor creates empty. getDisplayName builds a label
 * from the name and email fields. equals and diffMap extend the inherited comparison, the first by
 * also comparing both item lists and the second by passing a fixed set of exception keys.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import unnamed.LibraryUtils;
import unnamed.MediaLibraryItem;
import unnamed.ShareInfo;
import com.altarel.util.URL;

public class MediaShareParticipant extends MediaEntity {


    /**
     * Each key pairs a property name with a long value; the getters and setters below read and
     * write the inherited property map through these shared static instances.
     */
    public static final PropertyKey shareIdType = new PropertyKey("SHAREIDTYPE", 0x0020000000000000L);
    public static final PropertyKey status = new PropertyKey("STATUS", 0x0040000000000000L);
    public static final PropertyKey lastSharedFromDate = new PropertyKey("LASTSHAREDFROMDATE", 0x0080000000000000L);
    public static final PropertyKey lastSharedToDate = new PropertyKey("LASTSHAREDTODATE", 0x0100000000000000L);
    public static final PropertyKey email = new PropertyKey("EMAIL", 0x0200000000000000L);
    public static final PropertyKey firstName = new PropertyKey("FIRSTNAME", 0x0400000000000000L);
    public static final PropertyKey imageUrl = new PropertyKey("IMAGEURL", 0x0000000000000001L);
    public static final PropertyKey lastName = new PropertyKey("LASTNAME", 0x0800000000000000L);
    public static final PropertyKey ownerId = new PropertyKey("OWNERID", 0x1000000000000000L);
    public static final PropertyKey sharedId = new PropertyKey("SHAREDID", 0x2000000000000000L);
    public static final PropertyKey username = new PropertyKey("USERNAME", 0x4000000000000000L);
    
    public static final PropertyKey itemsSharedFrom = new PropertyKey("ITEMSSHAREDFROM", (long) 0x0000000000000001);
    public static final PropertyKey sharedFrom = new PropertyKey("SHAREDFROM", (long) 0x0000000000000001);
    public static final PropertyKey itemSharedTo = new PropertyKey("ITEMSHAREDTO", (long) 0x0000000000000001);
    public static final PropertyKey sharedTo = new PropertyKey("SHAREDTO", (long) 0x0000000000000001);

    
    public URL getImageUrl() {
        return getMediaProperty(imageUrl);
    }

    public int getStatus() {
        return getIntProperty(status);
    }

    public String getDisplayName() {
        String name = "";
        
        String firstName = getFirstName();
        String lastName = getLastName();
        String email = getEmail();
        
        // Determine display name in this order: last-name, firstname, email user name
        if (lastName != null && lastName.length() > 0) {
            if (firstName != null && firstName.length() > 0) {
                if (LibraryUtils.isCjkLocale()) {
                    name = lastName + " " + firstName;
                } else {
                    name = firstName + " " + lastName;
                }
            } else {
                name = lastName;
            }
        } else if (firstName != null && firstName.length() > 0) {
            name = firstName;
        } else if (email != null && email.length() > 0) {
            int atIndex = email.indexOf('@');
            if (atIndex > 0) {
                name = email.substring(0, atIndex);
            } else {
                name = email;
            }
        }
        
        return name;
    }
    
    /**
     * Returns the live list, so callers that change it change this participant's state.
     */
    public List<MediaItem> getItems() {
        return items;
    }

    /**
     * Returns the live list of shared items, which addSharedItem appends to.
     */
    public List<MediaItem> getSharedItems() {
        return sharedItems;
    }

    @Override
    protected long diffMap(final Map<PropertyKey, Object> other, final boolean reportChanges) {
        HashSet<PropertyKey> shareInfoExceptions = new HashSet<PropertyKey>(2);
        shareInfoExceptions.add(libraryInsertionDate);
        shareInfoExceptions.add(lastModificationDate);
        shareInfoExceptions.add(ShareInfo.shareNoteKey);
        
        return diffMap(other, shareInfoExceptions, reportChanges);
    }
    
    public void setShareIdType(int value) {
        setProperty(shareIdType, value);
    }

    public void setImageUrl(URL url) {
        setProperty(imageUrl, url);
    }

    public void addSharedItem(MediaItem item) {
        sharedItems.add(item);
    }

    public void setStatus(int value) {
        setProperty(status, value);
    }

    public void addItem(MediaItem item) {
        items.add(item);
    }

    public void setLastSharedToDate(Date date) {
        setProperty(lastSharedToDate, date);
    }

    public void setLastSharedFromDate(Date date) {
        setProperty(lastSharedFromDate, date);
    }


    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (super.equals(other)) {
            MediaShareParticipant otherParticipant = (MediaShareParticipant) other;
            List<MediaItem> itemsA = getItems();
            List<MediaItem> itemsB = otherParticipant.getItems();
            if (getSharedItems().equals(otherParticipant.getSharedItems()) &&
                itemsA.equals(itemsB)) {
                result = true;
            }
        }
        return result;
    }

    


    public void setEmail(String value) {
        setProperty(email, value);
    }

    public void setSharedId(String value) {
        setProperty(sharedId, value);
    }

    public void setOwnerId(String value) {
        setProperty(ownerId, value);
    }

    public void setFirstName(String value) {
        setProperty(firstName, value);
    }

    public void setLastName(String value) {
        setProperty(lastName, value);
    }

    public void setUsername(String value) {
        setProperty(username, value);
    }

    public String getEmail() {
        return getStringProperty(email);
    }

    public int getShareIdType() {
        return getIntProperty(shareIdType);
    }

    public String getSharedId() {
        return getStringProperty(sharedId);
    }

    public String getOwnerId() {
        return getStringProperty(ownerId);
    }

    public Date getLastSharedToDate() {
        return getDateProperty(lastSharedToDate);
    }

    public Date getLastSharedFromDate() {
        return getDateProperty(lastSharedFromDate);
    }

    public String getFirstName() {
        return getStringProperty(firstName);
    }

    public String getLastName() {
        return getStringProperty(lastName);
    }


    /**
     * Every constructor creates both lists, so getItems and getSharedItems never return null.
     */
    public MediaShareParticipant() {
        super();
        items = new ArrayList<MediaItem>();
        sharedItems = new ArrayList<MediaItem>();
    }

    public MediaShareParticipant(Map<PropertyKey, Object> propertyMap) {
        super(propertyMap, true);
        items = new ArrayList<MediaItem>();
        sharedItems = new ArrayList<MediaItem>();
    }

    public MediaShareParticipant(Map<PropertyKey, Object> propertyMap, boolean derivedClass) {
        super(propertyMap, derivedClass);
        items = new ArrayList<MediaItem>();
        sharedItems = new ArrayList<MediaItem>();
    }

    /**
     * Copies only the last-shared-to date, email, status and owner id from other, and makes item
     * the only entry in items. Names, ids, the image URL, the shared-from date and the shared
     * items are not copied.
     */
    public MediaShareParticipant(MediaShareParticipant other, MediaItem item) {
        super();
        
        items = new ArrayList<MediaItem>();
        sharedItems = new ArrayList<MediaItem>();
    
        setLastSharedToDate(other.getLastSharedToDate());
        setEmail(other.getEmail());
        setStatus(other.getStatus());
        addItem(item);
        setOwnerId(other.getOwnerId());
    }
    
    
    private List<MediaItem> items;
    private List<MediaItem> sharedItems;    

    /*
     * The names the older library layer gives the participant properties.
     */
    public static final PropertyKey sharedIdKey = sharedId;
    /**
     * These aliases are the same key objects as the fields they name, so a value written through
     * either name is read back through the other.
     */
    public static final PropertyKey typeKey = shareIdType;
    public static final PropertyKey stateKey = status;
    public static final PropertyKey nameKey = username;
    public static final PropertyKey displayNameKey = firstName;
    public static final PropertyKey avatarUrlKey = imageUrl;
    public static final PropertyKey accountIdKey = ownerId;
    public static final PropertyKey dateCreatedKey = libraryInsertionDate;
    public static final PropertyKey dateModifiedKey = lastModificationDate;
    /**
     * Unlike the aliases above, this key is a new instance rather than another name for an
     * existing key.
     */
    public static final PropertyKey providerKey = new PropertyKey("PROVIDER", 1L);


    /**
     * Returns the shared items, not the items list that getItems returns.
     */
    public List<MediaItem> getMediaItems() {
        return getSharedItems();
    }

    /** The participant's cloud user id: the owner id of the account. */
    public String getUserId() {
        return getStringValue(ownerId);
    }

    public String getUsername() {
        return getStringValue(username);
    }
}
