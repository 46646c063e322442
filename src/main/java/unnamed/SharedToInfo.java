/*
 * A ShareInfo that adds a count of items shared to and a sharedTo number, each stored as a long.
 * Its date and identifier setters write the inherited keys.
 */
package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

public class SharedToInfo extends ShareInfo {
	
	public static final PropertyKey itemsSharedToKey = new PropertyKey("ITEMSHAREDTO", 1L);
	public static final PropertyKey sharedToKey = new PropertyKey("SHAREDTO", 1L);
	
	public static final PropertyKey itemIdKey = itemsSharedToKey;

	public void setLastSharedToDate(java.util.Date date) {
		setShareDate(date);
	}

	public void setSharedToIdentifier(String identifier) {
		// identifierKey is recipientKey, so this overwrites the recipient.
		setProperty(identifierKey, identifier);
	}

	public long getSharedToId() {
		return getSharedTo();
	}

	public void setItemsSharedTo(long count) {
		setProperty(itemsSharedToKey, count);
	}
	
	public void setSharedTo(long sharedTo) {
		setProperty(sharedToKey, sharedTo);
	}
	
	public long getSharedTo() {
		return getLongProperty(sharedToKey);
	}
}
