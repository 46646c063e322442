/*
 * Keeps one shared set of trimmed, lower-cased contact addresses, filled by match and read as a
 * copy through getAddresses. Both methods lock the instance, so a caller of getAddresses waits for
 * a running match and never sees a half-filled set.
 */
package com.altarel.IMP.device.cloud;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the address book's e-mail addresses and phone numbers, the contacts info the cloud's
 * people are matched against. The first complete read marks the initial matching done.
 */
public final class AddressBookMatcher {
    private static AddressBookMatcher instance;

    private final Set<String> addresses = new HashSet<String>();

    public static synchronized AddressBookMatcher getInstance() {
        if (instance == null) {
            instance = new AddressBookMatcher();
        }
        return instance;
    }

    /**
     * @param incremental keep the addresses read before instead of starting over
     */
    public synchronized void match(Context context, boolean incremental) {
        // A full match starts from an empty set; an incremental one only adds, so addresses
        // removed from the contacts stay.
        if (!incremental) {
            addresses.clear();
        }
        try {
            read(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS);
            read(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER);
            // Reached only when both reads finish; a SecurityException in the e-mail read skips
            // the phone read and this flag, and keeps what was read so far.
            AppSettings.putBoolean("InitialAddressBookMatchingCompleted", true);
        } catch (SecurityException e) {
            Logger.warn("RP-Cloud", "address book not readable: " + e.getMessage());
        }
    }

    private void read(Context context, android.net.Uri uri, String column) {
        Cursor c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String value = c.getString(0);
                if (value != null && !value.trim().isEmpty()) {
                    addresses.add(value.trim().toLowerCase());
                }
            }
        } finally {
            c.close();
        }
    }

    public synchronized Set<String> getAddresses() {
        return new HashSet<String>(addresses);
    }
}
