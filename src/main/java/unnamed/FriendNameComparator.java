package unnamed;

import java.util.Comparator;

class FriendNameComparator implements Comparator {
	final FacebookManager manager;

	FriendNameComparator(FacebookManager facebookmanager) {
		manager = facebookmanager;
	}

	public int compareByName(AccountInfo accountinfo, AccountInfo accountinfo2) {
		// Ignores case when comparing display names. A null display name throws
		// NullPointerException.
		return accountinfo.getDisplayName().compareToIgnoreCase(accountinfo2.getDisplayName());
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		// Elements that are not AccountInfo throw ClassCastException.
		return compareByName((AccountInfo)obj1,(AccountInfo)obj2);
	}
}
