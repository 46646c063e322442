/*
 * Represents one person in a share as a record whose values are stored under property keys through
 * the inherited property methods. Two in-memory lists collect the media entities tied to the
 * participant, and a copy constructor builds a participant from another one's share details plus
 * one entity. The setProperty override keeps the library insertion and last modification dates
 * from moving backwards. Display name, account name and flag helpers combine the stored
 * properties, and several members are aliases kept under the names the sharing screens use.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The ShareParticipant class represents a person involved in a share event.
 */
public final class ShareParticipant extends MediaRecord {

    // Share ID Type
    public static final PropertyKey shareIdType = new PropertyKey("SHAREIDTYPE", 1L << 53);

    // Status
    public static final PropertyKey status = new PropertyKey("STATUS", 1L << 54);

    // Last shared from date
    public static final PropertyKey lastSharedFromDate = new PropertyKey("LASTSHAREDFROMDATE", 1L << 55);

    /**
     * The same object as lastSharedFromDate, so code that compares keys by identity treats the two
     * names as one key.
     */
    public static final PropertyKey LAST_SHARED_FROM_DATE = lastSharedFromDate;

    // Last shared to date
    public static final PropertyKey lastSharedToDate = new PropertyKey("LASTSHAREDTODATE", 1L << 56);

    // Email
    public static final PropertyKey email = new PropertyKey("EMAIL", 1L << 57);

    // First Name
    public static final PropertyKey firstName = new PropertyKey("FIRSTNAME", 1L << 58);

    // Image URL
    public static final PropertyKey imageUrl = new PropertyKey("IMAGEURL", 1L);

    // Last Name
    public static final PropertyKey lastName = new PropertyKey("LASTNAME", 1L << 59);

    // Share ID
    public static final PropertyKey sharedId = new PropertyKey("SHAREDID", 1L << 60);

    // User ID
    public static final PropertyKey userId = new PropertyKey("USERID", 1L << 61);

    // Mdn
    public static final PropertyKey mdn = new PropertyKey("MDN", 1L << 62);

    // Auth mode
    public static final PropertyKey authMode = new PropertyKey("AUTHMODE", 1L);

    // Sources
    public static final PropertyKey sources = new PropertyKey("SOURCES", 1L);

    // OwnerId
    public static final PropertyKey ownerId = new PropertyKey("OWNERID", 1L << 1);

    // Last Modification date
    public static final PropertyKey lastModificationDate = new PropertyKey("LASTMODIFICATIONDATE", 1L << 6);

    // Library insertion date
    public static final PropertyKey libraryInsertionDate = new PropertyKey("LIBRARYINSERTIONDATE", 1L << 7);

    // Items shared from
    public static final PropertyKey itemsSharedFrom = new PropertyKey("ITEMSSHAREDFROM", 1L);

    // Item shared to
    public static final PropertyKey itemSharedTo = new PropertyKey("ITEMSHAREDTO", 1L);

    // Shared from, shared to
    static {
        new PropertyKey("SHAREDFROM", 1L);
        new PropertyKey("SHAREDTO", 1L);
    }

    /**
     * Starts empty and grows through addEntity and the copy constructor; getEntities returns this
     * list itself, so callers see and change the live list.
     */
    private List<MediaEntity> entities = new ArrayList<MediaEntity>();
    /**
     * Grows only through addSharedEntity; getSharedEntities returns this list itself.
     */
    private List<MediaEntity> sharedEntities = new ArrayList<MediaEntity>();

    /**
     * Constructs an instance of this class for use on the client side.
     */
    public ShareParticipant() {
        super();
    }

    /*
     * Support for sets.
     */

    public void setLastModificationDate(Date date) {
        setProperty(lastModificationDate, date);
    }

    public void setShareIdType(int shareIdType) {
        setProperty(this.shareIdType, shareIdType);
    }

    public void setLastSharedToDate(Date date) {
        setProperty(lastSharedToDate, date);
    }

    /**
     * Tests the value-8 bit of the auth mode: mode 12 gives true, mode 4 gives false.
     */
    public final boolean isAuthRequired() {
        return (((getAuthMode() & 8) != 0));
    }

    public void setLibraryInsertionDate(Date date) {
        setProperty(libraryInsertionDate, date);
    }

    /**
     * @param oId the owner id
     */
    public void setOwnerId(String oId) {
        setProperty(ownerId, oId);
    }

    /**
     * Equal only when MediaRecord.equals already agrees and both records have the same record id.
     */
    @Override
    public boolean equals(Object other) {
        boolean res = super.equals(other);

        if (!res) {
            return false;
        }

        // This cast runs only after super.equals has returned true.
        ShareParticipant otherItem = (ShareParticipant) other;
        long otherRecordId = ((MediaRecord) otherItem).getRecordId();

        return (this.getRecordId() == otherRecordId);
    }

    public void setSharedId(String userId) {
        setProperty(sharedId, userId);
    }

    public void setUserId(String userId) {
        setProperty(ShareParticipant.userId, userId);
    }

    /*
     * Support for gets.
     */

    public int getAuthMode() {
        return getInt(authMode);
    }

    /**
     * Always asks for the honorific; buildDisplayName decides whether it actually applies.
     */
    public String getDisplayName() {
        return buildDisplayName(true);
    }

    public String getEmail() {
        return getString(email);
    }

    public String getFirstName() {
        return getString(firstName);
    }

    public URL getImageUrl() {
        return getUrl(imageUrl);
    }

    public List<MediaEntity> getSharedEntities() {
        return sharedEntities;
    }

    public List<MediaEntity> getEntities() {
        return entities;
    }

    public Date getLastModificationDate() {
        return getDate(lastModificationDate);
    }

    public String getLastName() {
        return getString(lastName);
    }

    public Date getLastSharedFromDate() {
        return getDate(lastSharedFromDate);
    }

    public Date getLastSharedToDate() {
        return getDate(lastSharedToDate);
    }

    public String getMdn() {
        return getString(mdn);
    }

    public String getOwnerId() {
        return getString(ownerId);
    }

    public String getSharedId() {
        return getString(sharedId);
    }

    public int getShareIdType() {
        return getInt(shareIdType);
    }

    public int getSources() {
        return getInt(sources);
    }

    public int getStatus() {
        return getInt(status);
    }

    public String getUserIdValue() {
        return getString(userId);
    }

    /**
     * Sets a property. The library insertion and last modification dates are
     * only replaced by a newer date.
     * 
     * @param value
     *            the value with which to set
     * @param property
     *            identifying the property to set
     */
    @Override
    public void setProperty(Object value, PropertyKey property) {
        // Matches the two date keys by identity, so only these exact key objects get the
        // newest-date rule.
        if (property == ShareParticipant.libraryInsertionDate || property == ShareParticipant.lastModificationDate) {
            Date storedDate = (Date) this.getProperty(property);
            Date newDate = (Date) value;

            // When both dates exist, only a later date replaces the stored one. With 5 March
            // stored, 1 March is ignored and 9 March is stored.
            if (storedDate != null && newDate != null) {
                // Use the newest date
                if (newDate.after(storedDate)) {
                    super.setProperty((Object) newDate, property);
                }
            } else {
                // When either date is null, the new value is stored as given, so passing null
                // clears the date.
                super.setProperty((Object) newDate, property);
            }
        } else {
            super.setProperty(value, property);
        }
    }

    public void setLastSharedFromDate(Date date) {
        setProperty(lastSharedFromDate, date);
    }

    public void setLastName(String lastName) {
        setProperty(this.lastName, lastName);
    }

    public void setMdn(String mdn) {
        setProperty(this.mdn, mdn);
    }

    /**
     * Adds bits without clearing existing ones: with 0x40 stored, adding 0x80 stores 0xC0.
     */
    public void addShareIdType(int type) {
        setShareIdType(type | getShareIdType());
    }

    public void setFirstName(String firstName) {
        setProperty(this.firstName, firstName);
    }

    public void setSources(int sources) {
        setProperty(this.sources, sources);
    }

    public void setStatus(int status) {
        setProperty(this.status, status);
    }

    /**
     * Returns the field mask for this instance, covering the date, share note
     * and event id properties.
     * 
     * @param cursor
     *            a <code>ItemResult</code> instance pointing to the data
     *            associated with a particular instance of this class.
     * @param isNew
     *            a boolean indicating if this instance is new (no database
     *            record)
     * @return the field mask
     */
    @Override
    protected long getPropertyMask(ItemResult cursor, boolean isNew) {
        // The four keys, including two ShareEvent keys, are handed to computePropertyMask together
        // with the cursor and the isNew flag.
        HashSet<PropertyKey> propKeys = new HashSet<PropertyKey>(4);

        propKeys.add(lastModificationDate);
        propKeys.add(libraryInsertionDate);

        propKeys.add(ShareEvent.shareNote);
        propKeys.add(ShareEvent.eventId);

        return computePropertyMask(cursor, propKeys, isNew);
    }

    public ShareParticipant(long recordId, boolean isTransient, ItemResult cursor, MediaQueryOptions options) {
        super(recordId, isTransient, cursor, options);
    }

    public void addEntity(MediaEntity entity) {
        this.entities.add(entity);
    }

    public void addSharedEntity(MediaEntity entity) {
        this.sharedEntities.add(entity);
    }

    /**
     * Copies the share details of another participant and adds the given entity.
     */
    public ShareParticipant(ShareParticipant participant, MediaEntity entity) {
        // Copies only the last shared-to date, shared id, last modification date, email, status,
        // share date and owner id; names, image URL and user id are not copied.
        this.setLastSharedToDate(participant.getLastSharedToDate());
        this.setSharedId(participant.getSharedId());
        this.setLastModificationDate(participant.getLastModificationDate());
        this.setEmail(participant.getEmail());
        this.setStatus(participant.getStatus());

        // The share date is read raw and passed through the (Object, PropertyKey) override; it is
        // not one of the two guarded date keys, so it goes straight to the superclass.
        Object itemShareDate = participant.getProperty(ShareEvent.shareDate);
        this.setProperty(itemShareDate, ShareEvent.shareDate);
        this.addEntity(entity);
        this.setOwnerId(participant.getOwnerId());
    }

    /**
     * Tries first and last name, ordered last-name-first in CJK locales, then first or last name
     * alone, then the email. If all of these are null or empty, it uses share id type bit 0x80 for
     * the messaging label, 0x40 for the public-link label, and otherwise the shared id. The
     * honorific is added only to a real first or last name.
     */
    private String buildDisplayName(boolean showHonorific) {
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
            // An email is not a personal name, so clearing the flag keeps the honorific off.
            fullName = getEmail();
            name = false;
        }

        // The email can itself be null or empty, so this check covers that case too.
        if ((fullName == null) || (fullName.isEmpty())) {
            if ((getShareIdType() & 0x80) != 0) {
                fullName = App.getContext().getResources().getString(R.string.svc_messaging);
            } else if ((getShareIdType() & 0x40) != 0) {
                fullName = App.getContext().getResources().getString(R.string.svc_public_link);
            } else {
                fullName = getSharedId();
            }
        }

        if (name && showHonorific) {
            String accountId = UIUtils.getAccountId();
            String userId = getUserIdValue();

            // If accountId = null then the account does not exist, if diff then
            // not from this account
            if ((accountId == null) || (accountId != null && !accountId.equals(userId))) {
                String honorific = App.getContext().getResources().getString(R.string.person_name_honorific);
                if (IMPUtil.isNotEmpty(honorific)) {
                    fullName += " " + honorific;
                }
            }
        }

        return fullName;
    }

    public void setEmail(String email) {
        setProperty(this.email, email);
    }

    public void setImageUrl(URL imageUrl) {
        setProperty(this.imageUrl, imageUrl);
    }

    public void setAuthMode(int authMode) {
        setProperty(this.authMode, authMode);
    }


    // Permissions, flags and contact details the reconciler merges.
    public static final PropertyKey permissions = new PropertyKey("PERMISSIONS", 1L);
    public static final PropertyKey participantFlags = new PropertyKey("PARTICIPANTFLAGS", 1L);
    public static final PropertyKey infoFlags = new PropertyKey("INFOFLAGS", 1L);
    public static final PropertyKey name = new PropertyKey("NAME", 1L);
    public static final PropertyKey phoneNumber = new PropertyKey("PHONENUMBER", 1L);
    /**
     * A separate PropertyKey instance from ShareEvent.SHARE_INFO_KEY, even though both are built
     * from the same name.
     */
    public static final PropertyKey shareInfo = new PropertyKey("SHAREINFO", 1L);
    public static final PropertyKey sharedInfo = new PropertyKey("SHAREDINFO", 1L);

    public int getPermissions() {
        return getInt(permissions);
    }

    public void setPermissions(int value) {
        setProperty(permissions, value);
    }

    public int getFlags() {
        return getInt(participantFlags);
    }

    public void setFlags(int value) {
        setProperty(participantFlags, value);
    }

    public int getInfoFlags() {
        return getInt(infoFlags);
    }

    public void setInfoFlags(int value) {
        setProperty(infoFlags, value);
    }

    public String getName() {
        return getString(name);
    }

    public void setName(String value) {
        setProperty(name, value);
    }

    public String getPhoneNumber() {
        return getString(phoneNumber);
    }

    public void setPhoneNumber(String value) {
        setProperty(phoneNumber, value);
    }

    /** What the user's shares with the participant say (for share records). */
    public String getShareInfo() {
        return getString(shareInfo);
    }

    /** What the participant's shares with the user say. */
    public String getSharedInfo() {
        return getString(sharedInfo);
    }

    /*
     * Members under the names the sharing screens use.
     */
    public static final PropertyKey contactKey = new PropertyKey("CONTACTKEY", 1L);
    public static final PropertyKey contactId = new PropertyKey("CONTACTID", 1L);
    public static final PropertyKey destinationFlags = new PropertyKey("DESTINATIONFLAGS", 1L);
    public static final PropertyKey resolvedId = new PropertyKey("RESOLVEDID", 1L);
    public static final PropertyKey matchStatus = new PropertyKey("MATCHSTATUS", 1L);
    public static final PropertyKey matchDate = new PropertyKey("MATCHDATE", 1L);
    public static final PropertyKey syncState = new PropertyKey("SYNCSTATE", 1L);
    public static final PropertyKey externalId = new PropertyKey("EXTERNALID", 1L);
    public static final PropertyKey externalIdType = new PropertyKey("EXTERNALIDTYPE", 1L);

    /** Key of the address-book contact the participant was picked from. */
    public String getContactKey() {
        return getString(contactKey);
    }

    public String getContactId() {
        return getString(contactId);
    }

    /** The participant's cloud user id, or null when not a cloud user. */
    public String getRealtimesUserId() {
        // Returns the same value as getUserIdValue.
        return getUserIdValue();
    }

    /** The account's name: e-mail, else phone number. */
    public String getAccountName() {
        // Only a null email falls through to the phone number; an empty email string is returned
        // as is.
        String name = getEmail();
        return name != null ? name : getPhoneNumber();
    }

    /**
     * This and the two avatar getters all read the image URL property, and setAvatarUrl writes it
     * through setImageUrl.
     */
    public URL getArtworkURL() {
        return getImageUrl();
    }

    public URL getAvatarURL() {
        return getImageUrl();
    }

    public URL getAvatarUrl() {
        return getImageUrl();
    }

    public void setAvatarUrl(URL url) {
        setImageUrl(url);
    }

    /**
     * ORs the new bits into the stored participant flags, so existing flags stay set.
     */
    public void addFlags(int flags) {
        setFlags(getFlags() | flags);
    }

    /**
     * The same value as getInfoFlags, so setInfoFlags controls isAuUser.
     */
    public int getExtendedFlags() {
        return getInfoFlags();
    }

    /** A user of the partner carrier's service: extended flag 1. */
    public boolean isAuUser() {
        return (getExtendedFlags() & 1) != 0;
    }

    public void setDestinationFlags(int flags) {
        setProperty(destinationFlags, flags);
    }

    /** The cloud user id the contact was matched to, or null. */
    public String getResolvedId() {
        return getString(resolvedId);
    }

    public void setResolvedId(String id) {
        setProperty(resolvedId, id);
    }

    public void setMatchStatus(int status) {
        setProperty(matchStatus, status);
    }

    public void setMatchDate(Date date) {
        setProperty(matchDate, date);
    }

    public void setSyncState(int state) {
        setProperty(syncState, state);
    }

    public void setExternalId(String id) {
        setProperty(externalId, id);
    }

    public void setExternalIdType(String type) {
        setProperty(externalIdType, type);
    }

    /**
     * Stores into lastSharedToDate, not ShareEvent.shareDate, so getLastSharedToDate reads this
     * value back.
     */
    public void setShareDate(Date date) {
        setLastSharedToDate(date);
    }
}
