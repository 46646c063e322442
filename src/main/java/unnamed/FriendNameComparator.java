/*
 * Orders AccountInfo objects by display name, ignoring case, for sortByName. The raw compare casts
 * both arguments, so other element types throw ClassCastException.
 */
package unnamed;

import java.util.Comparator;

class FriendNameComparator implements Comparator {
	final FacebookManager manager;

	FriendNameComparator(FacebookManager facebookmanager) {
		manager = facebookmanager;
	}

	public int compareByName(AccountInfo first, AccountInfo second) {
		return first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
	}

	@Override
	public int compare(Object first, Object second) {
		return compareByName((AccountInfo)first,(AccountInfo)second);
	}
}
