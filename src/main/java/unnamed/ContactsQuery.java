/*
 * Holds the directory URI and the column list for a ContentResolver query over contact
 * directories; the class cannot be instantiated.
 */
package unnamed;

import android.net.Uri;
import android.provider.ContactsContract;

/** The contacts directories query: which other address books can be searched. */
final class ContactsQuery {
    static final Uri CONTENT_URI = ContactsContract.Directory.CONTENT_URI;
    /**
     * The column order sets the cursor indexes, from _ID at 0 to TYPE_RESOURCE_ID at 5.
     */
    static final String[] PROJECTION = {
            ContactsContract.Directory._ID,
            ContactsContract.Directory.ACCOUNT_NAME,
            ContactsContract.Directory.ACCOUNT_TYPE,
            ContactsContract.Directory.DISPLAY_NAME,
            ContactsContract.Directory.PACKAGE_NAME,
            ContactsContract.Directory.TYPE_RESOURCE_ID
    };

    private ContactsQuery() {
    }
}
