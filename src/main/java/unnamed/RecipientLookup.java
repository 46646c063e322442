/*
 * Queries the contacts provider's e-mail rows and then its phone rows for data values equal to any
 * given address, turning each row into a CloudItem in one shared map.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.List;

/** Finds the address book entries for recipient addresses (e-mail or phone), keyed by lower-case address. */
final class RecipientLookup {
    private RecipientLookup() {
    }

    static HashMap<String, CloudItem> lookup(Context context, List<String> addresses) {
        HashMap<String, CloudItem> found = new HashMap<String, CloudItem>();
        // An empty list returns at once, before an IN clause with no placeholders is built.
        if (addresses.isEmpty()) {
            return found;
        }
        // One placeholder per address, so three addresses give "?,?,?" and each address is bound
        // as a selection argument.
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < addresses.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        String[] projection = {"display_name", "data1", "data2", "data3", "contact_id", "_id", "photo_thumb_uri", "display_name_source"};
        for (android.net.Uri uri : new android.net.Uri[] {ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI}) {
            Cursor c = context.getContentResolver().query(uri, projection, "data1 IN (" + in + ")",
                    addresses.toArray(new String[0]), null);
            // A null cursor skips that source.
            if (c == null) {
                continue;
            }
            try {
                while (c.moveToNext()) {
                    CloudItem item = CloudItem.fromContact(c.getString(0), c.getInt(7), c.getString(1), c.getInt(2), c.getString(3),
                            c.getLong(4), c.getLong(5), c.getString(6));
                    // Keys are lower-cased, so a later row with the same address replaces an
                    // earlier one, including a phone row after an e-mail row.
                    found.put(c.getString(1).toLowerCase(), item);
                }
            } finally {
                c.close();
            }
        }
        return found;
    }

    static HashMap<String, CloudItem> lookupCloudItems(Context context, List<String> keys) {
        return lookup(context, keys);
    }
}
