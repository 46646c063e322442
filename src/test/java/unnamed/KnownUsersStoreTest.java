/*
 * Checks KnownUsersStore across separate instances: an empty store returns null, an empty name is
 * dropped, a repeated name keeps its first position, and a name with non-ASCII letters survives
 * the round trip with later names still placed after it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.altarel.IMP.ui.application.OpenHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in dialog's email suggestions: each signed-in name is kept once, in order. */
@RunWith(RobolectricTestRunner.class)
public class KnownUsersStoreTest {

    @Test
    public void keepsEachNameOnceAndIgnoresEmptyNames() {
        OpenHome.start();
        KnownUsersStore store = new KnownUsersStore();
        assertNull(store.getUserNames());

        store.addUser("ann@example.com");
        store.addUser("");
        store.addUser("bob@example.com");
        store.addUser("ann@example.com");

        // Read through a fresh store, so the names must have been stored and not merely held by
        // the first instance.
        assertArrayEquals(new String[] { "ann@example.com", "bob@example.com" }, new KnownUsersStore().getUserNames());
    }

    @Test
    public void keepsANameWithAccentsAndTheNamesAddedAfterIt() {
        OpenHome.start();
        new KnownUsersStore().addUser("zoë@example.com");
        new KnownUsersStore().addUser("bob@example.com");

        assertArrayEquals(new String[] { "zoë@example.com", "bob@example.com" }, new KnownUsersStore().getUserNames());
    }
}
