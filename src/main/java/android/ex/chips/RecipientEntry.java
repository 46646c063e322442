/*
 * Holds one recipient suggestion for an autocomplete list: a display name, an email or phone
 * destination, contact and data ids, photo references and a share participant. Static factories
 * choose among three private constructors. Each constructor derives a lookup key from the name
 * and, unless the caller supplies a type, classifies the destination as phone or email. Negative
 * data ids mark entries that do not come from the address book, and isAddressBookSource and
 * isCreatedRecipient test for them. The photo bytes, photo URL and Realtimes flag can change after
 * construction and are read and written under the instance lock.
 */
package android.ex.chips;

import android.net.Uri;

import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

/**
 * RecipientEntry is an object for the Email address or phone number recipient auto complete list.
 */
public class RecipientEntry {
    /**
     * Marker id for entries that constructFakeEntry builds from a bare destination; like the other
     * markers it is negative, so isAddressBookSource returns false for it.
     */
    static final int INVALID_CONTACT = -1;
    /**
     * Data id given to generated entries.
     */
    public static final int GENERATED_CONTACT = -2;
    /**
     * Indicates it is Frequent contact
     */
    public static final int RECENT_CONTACT = -3;

    private final String  mDisplayName;
    private final String  mFirstName;
    private final String  mLastName;
    private final String  mDestination;
    private final Uri mPhotoThumbnailUri;
    private final long mDataId;
    private final long mContactId;
    /**
     * Holds the display name or, when that is null, the contact id as text: a null name with
     * contact id 42 gives "42". String.valueOf never returns null, and hashCode relies on that.
     */
    private final String mKey;
    /**
     * Can change after construction through setShareParticipant, which does not take the lock that
     * the photo and flag accessors use; it still takes part in equals and hashCode.
     */
    private ShareParticipant mShareParticipant;
    private URL mPhotoThumbnailURL;
    /**
     * Starts null in every constructor and changes only through setPhotoBytes.
     */
    private byte[] mPhotoBytes;
    private boolean mIsRealtimesUser;
    /**
     * The first two constructors parse it from the destination, but the recent-entry constructor
     * takes it from the caller, so only that path can yield UNKNOWN.
     */
    private final DestinationType mDestinationType;

    public enum DestinationType {EMAIL, PHONE, UNKNOWN};

    
    /**
     * Passes its two int arguments on as the contact id and the data id, with no photo and the
     * Realtimes flag false; constructGeneratedEntry and constructFakeEntry use it to stamp both
     * ids with a marker value.
     */
    public RecipientEntry(String displayName, String destination,
    		final int displayNameSource, final int destinationType) {
        this(displayName, destination, displayNameSource, destinationType, null, false);
    }

    /**
     * Builds an entry without separate first and last names; they are set to empty strings, not
     * null.
     */
    private RecipientEntry(String displayName, String destination,
 		   				   long contactId, long dataId, Uri photoThumbnailUri, 
 		   				   boolean isRealtimesUser) {
        mDisplayName = displayName;
        mFirstName = "";
        mLastName = "";
        mDestinationType = parseContactType(destination);
        mDestination = destination;
        mContactId = contactId;
        mDataId = dataId;
        mPhotoThumbnailUri = photoThumbnailUri;
        mPhotoThumbnailURL = null;
        mPhotoBytes = null;
        mIsRealtimesUser = isRealtimesUser;
        mShareParticipant = null;
        mKey = String.valueOf(mDisplayName == null ? mContactId : mDisplayName);
    }

    /**
     * Works like the constructor above but keeps the given first and last names; the destination
     * type is still parsed from the destination.
     */
    private RecipientEntry(String displayName, String firstName, String lastName, String destination,
                           long contactId, long dataId, Uri photoThumbnailUri, 
                           boolean isRealtimesUser) {
        mDisplayName = displayName;
        mFirstName = firstName;
        mLastName = lastName;
        mDestinationType = parseContactType(destination);
        mDestination = destination;
        mContactId = contactId;
        mDataId = dataId;
        mPhotoThumbnailUri = photoThumbnailUri;
        mPhotoThumbnailURL = null;
        mPhotoBytes = null;
        mIsRealtimesUser = isRealtimesUser;
        mShareParticipant = null;
        mKey = String.valueOf(mDisplayName == null ? mContactId : mDisplayName);
    }

	/**
	 * Used for recent entries. The destination type comes from the caller, and the photo is kept
	 * both as the URL and as a Uri parsed from its string form; both are null when no URL is
	 * given.
	 */
	private RecipientEntry(String displayName, String firstName, String lastName,
            String destination, DestinationType destinationType, long contactId,
            long dataId, URL photoThumbnail, boolean isRealtimesUser, 
            ShareParticipant sParticipant) {
		mDisplayName = displayName;
		mFirstName = firstName;
		mLastName = lastName;
		mDestination = destination;
		mContactId = contactId;
		mDataId = dataId;
		mPhotoThumbnailUri = photoThumbnail!=null ? Uri.parse(photoThumbnail.asString()) : null;
		mPhotoThumbnailURL = photoThumbnail;
		mPhotoBytes = null;
		mDestinationType = destinationType;
		mIsRealtimesUser = isRealtimesUser;
		mShareParticipant = sParticipant;
		mKey = String.valueOf(mDisplayName == null ? mContactId : mDisplayName);
	}

    /**
     * The photo bytes, photo URL and Realtimes flag are read and written under the instance lock
     * because they can change after construction.
     */
    public synchronized byte[] getPhotoBytes() { return mPhotoBytes; }
    public synchronized void setPhotoBytes(byte[] photoBytes) { mPhotoBytes = photoBytes; }
    public Uri getPhotoThumbnailUri() { return mPhotoThumbnailUri; }
    public synchronized URL getPhotoThumbnailURL() { return mPhotoThumbnailURL; }
    public synchronized void setPhotoThumbnailURL(URL url) { mPhotoThumbnailURL = url; }
    public synchronized boolean isRealtimesUser() { return mIsRealtimesUser; }
    public synchronized void setIsRealtimesUser(boolean isRealtimesUser) {
    	mIsRealtimesUser = isRealtimesUser;
    }
    public ShareParticipant getShareParticipant() { return mShareParticipant; }
    public void setShareParticipant(ShareParticipant sParticipant) {
    	mShareParticipant = sParticipant;
    }
    public long getContactId() { return mContactId; }
    public long getDataId()   { return mDataId;    }
    public String getDisplayName() { return mDisplayName; }
    public String getDestination() { return mDestination; }
    public String getFirstName() { return mFirstName; }
    public String getLastName() { return mLastName; }
    public String getKey() { return mKey;  }
    public DestinationType getDestinationType() { return mDestinationType; }

    /**
     * Null-safe equality used by equals: a null first argument matches only a null second one;
     * otherwise the first object's equals decides.
     */
    public static boolean areEqual(Object one, Object two) {
        if (one == null) { return two == null; }
        else             { return one.equals(two);  }
    }

    /**
     * Chooses the shown name through pickDisplayName and parses the photo string into a Uri only
     * when it is non-null.
     */
    public static RecipientEntry constructTopLevelEntry(final String displayName, 
    													final int displayNameSource, 
    													final String destination, final long contactId, 
    													final long dataId, final String photoThumbnailUri, 
    													final boolean isRealtimesUser) {
        return new RecipientEntry(pickDisplayName(displayNameSource, displayName, destination), 
        		                  destination, contactId, dataId, 
        		                  (photoThumbnailUri!=null) ? Uri.parse(photoThumbnailUri) : null, 
        		                  isRealtimesUser);
    }

    public static RecipientEntry constructAddressBookEntry(final String name, 
    													   final String nickname, 
    													   final String firstName, 
    													   final String lastName, 
    													   final long dataId, final long contactId, 
    													   final String photoThumbnailUri, 
    													   final boolean isRealtimesUser) {
        return new RecipientEntry(name, nickname, firstName, lastName, contactId, dataId, 
        		                  (photoThumbnailUri!=null) ? Uri.parse(photoThumbnailUri) : null, 
        		                  isRealtimesUser);
    }

    public static RecipientEntry constructGeneratedEntry(final String displayName, 
    													 final String destination) {
        return new RecipientEntry(displayName, destination, GENERATED_CONTACT, GENERATED_CONTACT);
    }

    /**
     * Uses the destination as its own display name, so the key is the destination too.
     */
    public static RecipientEntry constructFakeEntry(final String destination) {
        return new RecipientEntry(destination, destination, INVALID_CONTACT, INVALID_CONTACT);
    }

    public static RecipientEntry constructRecentEntry(final String display, final String primary, 
			   										  final String secondary, final String address, 
			   										  final DestinationType destinationType, 
			   										  final long contactId, final URL avatarURL, 
			   										  final boolean isRealtimesUser, 
			   										  final ShareParticipant sharePartcipant) {
		// The data id is fixed to RECENT_CONTACT, so isCreatedRecipient is true and
		// isAddressBookSource is false for the result.
		return new RecipientEntry(display, primary, secondary, address, destinationType, contactId, 
								  RECENT_CONTACT, avatarURL, isRealtimesUser, sharePartcipant);
    }

    /**
     * True only for positive data ids; the three negative marker values and zero all give false.
     */
    public boolean isAddressBookSource() { return (mDataId > 0); }

    /**
     * Example: a data id of -3 from constructRecentEntry gives true, and an address-book id such
     * as 17 gives false.
     */
    public static boolean isCreatedRecipient(final long dataId) {
        return dataId == RECENT_CONTACT || dataId == INVALID_CONTACT || dataId == GENERATED_CONTACT;
    }

    /**
     * Only an exact RecipientEntry matches, so subclasses are never equal to it. Photo bytes take
     * no part in the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null) { return false; }
        if (RecipientEntry.class != o.getClass()) { return false; }

        final RecipientEntry otherEntry = (RecipientEntry)o;
        if (!areEqual(mKey, otherEntry.mKey)) { return false; }
        if (!areEqual(mDisplayName, otherEntry.mDisplayName)) { return false; }
        if (!areEqual(mFirstName, otherEntry.mFirstName)) { return false; }
        if (!areEqual(mLastName, otherEntry.mLastName)) { return false; }
        if (!areEqual(mDestination, otherEntry.mDestination)) { return false; }
        if (!areEqual(mShareParticipant, otherEntry.mShareParticipant)) { return false; }
        if (!areEqual(mPhotoThumbnailURL, otherEntry.mPhotoThumbnailURL)) { return false; }
        if (!areEqual(mPhotoThumbnailUri, otherEntry.mPhotoThumbnailUri)) { return false; }
        if (mContactId != otherEntry.mContactId) { return false; }
        if (mDataId != otherEntry.mDataId) { return false; }
        if (mIsRealtimesUser != otherEntry.mIsRealtimesUser) { return false; }
        return mDestinationType == otherEntry.mDestinationType;
    }

    /**
     * Each side whose type is PHONE is normalized and then formatted before comparing, so two
     * spellings of the same number can match. Email and other destinations are compared as raw
     * strings with String.equals, which is case-sensitive.
     */
    public boolean equalsByDestination(final RecipientEntry entry) {
    	
        if (entry == null) { return false; }
        
        return (getDestinationType() == DestinationType.PHONE ? 
        			IMPUtil.formatPhoneNumber(
        				IMPUtil.normalizePhoneNumber(getDestination())) : 
        			getDestination()).equals(
        				(entry.getDestinationType() == DestinationType.PHONE ? 
            			 	IMPUtil.formatPhoneNumber(
            			 		IMPUtil.normalizePhoneNumber(entry.getDestination())) : 
            			 	entry.getDestination()));
    }

    @Override
    public int hashCode() {
        // Starts from the key and then folds in the same fields that equals compares, so equal
        // entries get equal hashes. Longs are folded as high word xor low word, and the flag as
        // 1231 or 1237, which is how Long and Boolean hash them.
        int result = 31 + mKey.hashCode();
        result = 31 * result + (mDisplayName != null ? mDisplayName.hashCode() : 0);
        result = 31 * result + (mFirstName != null ? mFirstName.hashCode() : 0);
        result = 31 * result + (mLastName != null ? mLastName.hashCode() : 0);
        result = 31 * result + (mDestination != null ? mDestination.hashCode() : 0);
        result = 31 * result + (mPhotoThumbnailURL!=null ? mPhotoThumbnailURL.hashCode() : 0);
        result = 31 * result + (mPhotoThumbnailUri != null ? mPhotoThumbnailUri.hashCode() : 0);
        result = 31 * result + (mShareParticipant != null ? mShareParticipant.hashCode() : 0);
        result = 31 * result + (int) (mContactId ^ (mContactId >>> 32));
        result = 31 * result + (int) (mDataId ^ (mDataId >>> 32));
        result = 31 * result + (mIsRealtimesUser ? 1231 : 1237);
        result = 31 * result + mDestinationType.hashCode();
        return result;
    }

    /**
     * Anything IMPUtil does not accept as a phone number is classed as EMAIL; this method never
     * returns UNKNOWN.
     */
    private static DestinationType parseContactType(String destination) {
    	
        if (IMPUtil.isValidPhoneNumber(destination)) { return DestinationType.PHONE; }
        else                                         { return DestinationType.EMAIL; }
    }

    private static String pickDisplayName(final int displayNameSource, final String displayName, 
    									  final String destination) {
        // Example: a source of 20 gives the destination, while 35 keeps displayName, even when
        // displayName is null.
        if (displayNameSource <= 20) {
            // Low-ranked name sources fall back to the destination
            return destination;
        } else {
            return displayName;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sBuilder = new StringBuilder();
        
        sBuilder.append("\n").append(RecipientEntry.class.getName())
        					 .append(": ").append(hashCode()).append(" = {\n");
        sBuilder.append("Key: ").append(getKey()).append("\n");
        sBuilder.append("ContactID: ").append(getContactId())
        							  .append(" (: ").append(getDataId()).append(")\n");
        sBuilder.append("RT-user: ").append(isRealtimesUser()).append("\n");
        // The display name is printed without a label; a null name prints as "null".
        sBuilder.append(getDisplayName()).append("\n");
        sBuilder.append("Destination: ").append(getDestination()).append("\n}\n");

        return sBuilder.toString();
    }
}
