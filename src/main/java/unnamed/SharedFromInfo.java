/*
 * A ShareInfo that adds a count of items shared from and a sharedFrom number, each stored as a
 * long. Its date and identifier setters write the inherited keys.
 */
package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

public class SharedFromInfo extends ShareInfo {
	
	public static final PropertyKey itemsSharedFromKey = new PropertyKey("ITEMSSHAREDFROM", 1L);
	public static final PropertyKey sharedFromKey = new PropertyKey("SHAREDFROM", 1L);
	
	public static final PropertyKey itemIdKey = itemsSharedFromKey;

	public void setLastSharedFromDate(java.util.Date date) {
		setShareDate(date);
	}

	public void setSharedFromIdentifier(String identifier) {
		// identifierKey is recipientKey, so this overwrites the recipient.
		setProperty(identifierKey, identifier);
	}

	public long getSharedFromId() {
		return getSharedFrom();
	}

	public void setItemsSharedFrom(long count) {
		setProperty(itemsSharedFromKey, count);
	}
	
	public void setSharedFrom(long sharedFrom) {
		setProperty(sharedFromKey, sharedFrom);
	}
	
	public long getSharedFrom() {
		return getLongProperty(sharedFromKey);
	}
}
