/*
 * Drives ReceiverAdapter's filter against an in-memory contacts provider registered under the
 * contacts authority and against a list of recent recipients. setUp puts one e-mail row in the
 * provider and one recent item in the adapter. suggestionsFor runs a filter, pumps the main looper
 * until its listener fires, then reads the adapter's e-mail addresses back. The test checks that
 * one prefix finds only the provider row and another only the recent item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Typed text is matched against the address book and the recent recipients. */
@RunWith(RobolectricTestRunner.class)
public class SearchHostTest {

    /** The device's contacts: e-mail and phone data rows in in-memory tables; no other directories. */
    public static class Contacts extends ContentProvider {
        /**
         * Set in onCreate; SQLiteDatabase.create(null) gives an in-memory database, so rows last
         * only as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[] {"email", "phone"}) {
                // Both tables get the same columns, named like the contacts data columns, so a
                // projection or selection naming any other column fails inside db.query.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT,"
                        + " data2 INTEGER, data3 TEXT, photo_thumb_uri TEXT, display_name_source INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Directory listings come back as an empty cursor with the asked-for columns, so the
            // adapter finds no extra directories to search.
            if (uri.getPath().startsWith("/directories")) {
                return new MatrixCursor(projection);
            }
            // Selection, arguments and sort order pass straight to SQLite; grouping and having are
            // always null.
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert(table(uri), null, values);
            return uri;
        }

        private static String table(Uri uri) {
            // Any path not under /data/phones, e-mail and filter paths included, maps to the email
            // table.
            return uri.getPath().startsWith("/data/phones") ? "phone" : "email";
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ReceiverAdapter adapter;

    @Before
    public void setUp() {
        // setupContentProvider creates the provider, runs onCreate and registers it for the
        // contacts authority, so the adapter's queries on that authority land here.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContentValues alice = new ContentValues();
        alice.put("contact_id", 7);
        alice.put("display_name", "Alice Archer");
        alice.put("data1", "alice@example.com");
        alice.put("data2", 1);
        alice.put("display_name_source", 40);
        // Email.CONTENT_URI's path is under /data/emails, so table() sends this row to the email
        // table.
        contacts.insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, alice);

        adapter = new ReceiverAdapter(RuntimeEnvironment.getApplication());
        ArrayList<CloudItem> recent = new ArrayList<CloudItem>();
        recent.add(CloudItem.fromParticipant("Bob Baker", "Bob", "Baker", "bob@example.com", "bobb", null));
        // The one recent recipient has no provider row, so each query below can match through only
        // one source.
        adapter.setItems(recent);
    }

    private List<String> suggestionsFor(String typed) throws InterruptedException {
        // A one-element array lets the anonymous listener set a flag the polling loop can read.
        final boolean[] done = new boolean[1];
        adapter.getFilter().filter(typed, new android.widget.Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        List<String> out = new ArrayList<String>();
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper so filter results
        // get published; the adapter is read afterwards even if the listener never fired.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(adapter.getItem(i).getEmail());
        }
        return out;
    }

    @Test
    public void typedPrefixFindsTheContactAndTheRecentRecipient() throws InterruptedException {
        List<String> contact = suggestionsFor("Ali");
        assertEquals("[alice@example.com]", contact.toString());

        List<String> recentOnly = suggestionsFor("Bob");
        assertEquals("[bob@example.com]", recentOnly.toString());
    }
}
