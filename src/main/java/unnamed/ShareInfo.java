/*
 * A PropertyBag with share properties stored under three keys: recipient, share date and share
 * note. The alias constants point to the same PropertyKey objects, so sharedIdKey, identifierKey
 * and recipientKey all address one stored value.
 */
package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.Date;

public class ShareInfo extends PropertyBag {		
	/**
	 * The key is built from the name of MediaShareParticipant.sharedId, so the recipient is stored
	 * under that participant property's name.
	 */
	public static final PropertyKey recipientKey = new PropertyKey(MediaShareParticipant.sharedId.getName(), 1L);
	public static final PropertyKey shareDateKey = new PropertyKey("SHAREDATE", 1L);
	public static final PropertyKey shareNoteKey = new PropertyKey("SHARENOTE", 1L);
	/** Names the share tables' columns use for the same keys. */
	public static final PropertyKey sharedIdKey = recipientKey;
	public static final PropertyKey identifierKey = recipientKey;
	public static final PropertyKey dateKey = shareDateKey;
	public static final PropertyKey messageKey = shareNoteKey;

	public void setSharedId(String sharedId) {
		setRecipient(sharedId);
	}

	public String getSharedId() {
		return getRecipient();
	}
	
	/**
	 * Sets the recipient property.
	 * @param sharedTo recipient id
	 */	
	public void setRecipient(String sharedTo) {
		setProperty(recipientKey, sharedTo);
	}

	public void setShareDate(Date shareDate) {
		// A non-null date is stored only when validateDate returns non-null, and is otherwise
		// silently dropped; null is always stored.
		if (shareDate!=null) {
			if (validateDate(shareDate, shareDateKey)!=null) {
				setProperty(shareDateKey, shareDate);
			}
		}
		else {
			setProperty(shareDateKey, shareDate);
		}
	}
	
	public void setShareNote(String shareNote) {
		setProperty(shareNoteKey, shareNote);
	}
	
	public String getRecipient() {
		return getStringProperty(recipientKey);
	}
}
