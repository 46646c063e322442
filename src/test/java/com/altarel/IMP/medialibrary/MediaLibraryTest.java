/*
 * Tests MediaLibrary queries and reconciliation. setUp releases any library still open and
 * restarts DeviceManager before the library. The item helper builds items for device "local" whose
 * persistent id is also their title. Tests add or reconcile items for "local". They read the
 * results back through queryAll and countEntities, and through a NotificationCenter observer.
 */
package com.altarel.IMP.medialibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Query and reconcile jobs of the library: a query with a filter and a sort gives the matching
 * items in order, and changes reconciled for a device are stored and posted to the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh library for each test (another test may have left one open), then, as the app's
        // services start them: the devices and the library.
        while (MediaLibrary.getInstance() != null) {
            MediaLibrary.releaseInstance();
        }
        // Released before initialize, so the DeviceManager the library starts against uses this
        // test's context.
        DeviceManager.release();
        DeviceManager.initialize(context);
        MediaLibrary.initialize(context);
    }

    /**
     * The id doubles as the title, which is what the tests compare. The date is milliseconds since
     * the epoch.
     */
    private static MediaItem item(String id, int type, long date) {
        MediaItem item = new MediaItem();
        item.setPersistentId(id);
        item.setTitle(id);
        item.setDeviceId("local");
        item.setMediaType(type);
        item.setReleaseDate(new Date(date));
        return item;
    }

    @Test
    public void queryFiltersAndSorts() {
        MediaLibrary library = MediaLibrary.getInstance();
        // clip has the other media type and should be filtered out. The rest have release dates
        // 3000, 1000 and 2000.
        library.addEntities(Arrays.asList(
                item("beach", 0x10000, 3000L), item("clip", 0x8000, 5000L),
                item("city", 0x10000, 1000L), item("dog", 0x10000, 2000L)));

        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(0x10000), MediaItem.MEDIA_TYPE, 8));
        // false gives descending order by release date.
        query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));
        List<MediaItem> photos = MediaQueryResult.toList(library.queryAll(query));

        List<String> titles = new ArrayList<String>();
        for (MediaItem photo : photos) {
            titles.add(photo.getTitle());
        }
        // Trace: clip is dropped, then beach (3000) comes before dog (2000) before city (1000).
        assertEquals(Arrays.asList("beach", "dog", "city"), titles);
    }

    @Test
    public void reconciledChangesAreStoredAndPosted() {
        final List<Object> posted = new ArrayList<Object>();
        // Records only the data argument of each notification.
        NotificationObserver observer = (name, data, sender) -> posted.add(data);
        NotificationCenter.getInstance().addObserver(observer, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        try {
            MediaLibrary library = MediaLibrary.getInstance();
            // Removed items come first, then the items added or changed.
            int changes = library.reconcileChangesWithToken("local", null,
                    new ArrayList<MediaItem>(Arrays.asList(item("a", 0x10000, 1L), item("b", 0x10000, 2L))),
                    null, new ArrayList<MediaItemGroup>(), null, 0, library.createOperationToken());

            assertTrue((changes & 4) != 0);
            assertEquals(2, library.countEntities(new MediaQuery(0)));
            // One reconcile posts a single notification, and it lists both added items.
            assertEquals(1, posted.size());
            assertEquals(2, ((MediaLibraryNotification<?>) posted.get(0)).getAddedEntities().size());
        } finally {
            // Removed in finally because NotificationCenter is a shared instance, so a failed
            // assertion leaves no observer that later tests would feed.
            NotificationCenter.getInstance().removeObserver(observer, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        }
    }

    @Test
    public void laterReconcileRemovesAndUpdates() {
        MediaLibrary library = MediaLibrary.getInstance();
        // The first reconcile adds a and b.
        library.reconcileChanges("local", null,
                new ArrayList<MediaItem>(Arrays.asList(item("a", 0x10000, 1L), item("b", 0x10000, 2L))), null, null);

        MediaItem renamed = item("b", 0x10000, 2L);
        renamed.setTitle("b2");
        // The second reconcile passes a as removed and b, renamed, as changed. Only b2 should
        // remain.
        library.reconcileChanges("local", new ArrayList<MediaItem>(Arrays.asList(item("a", 0x10000, 1L))),
                new ArrayList<MediaItem>(Arrays.asList(renamed)), null, null);

        List<MediaItem> left = MediaQueryResult.toList(library.queryAll(new MediaQuery(0)));
        assertEquals(1, left.size());
        assertEquals("b2", left.get(0).getTitle());
    }

    @Test
    public void theNewerOfTwoEqualItemsIsKept() {
        MediaItem newer = item("b", 0x10000, 2L);
        newer.setTitle("new");
        newer.setLastModificationDate(new Date(2000L));
        MediaItem older = item("b", 0x10000, 2L);
        older.setTitle("old");
        older.setLastModificationDate(new Date(1000L));
        MediaLibrary library = MediaLibrary.getInstance();
        // Both items have the same id "b". Their modification dates are 2000 and 1000, and the
        // newer one is listed first. Only the one titled "new" is kept.
        library.reconcileChanges("local", null, new ArrayList<MediaItem>(Arrays.asList(newer, older)), null, null);

        List<MediaItem> stored = MediaQueryResult.toList(library.queryAll(new MediaQuery(0)));
        assertEquals(1, stored.size());
        assertEquals("new", stored.get(0).getTitle());
    }

    @Test
    public void cancelledTokenAbortsWithoutChanges() {
        MediaLibrary library = MediaLibrary.getInstance();
        MediaLibrary.OperationToken token = library.createOperationToken();
        // Cancelled before the call, so the reconcile must abort with AbortedException before
        // storing anything.
        token.cancel();
        try {
            library.reconcileChangesWithToken("local", null, new ArrayList<MediaItem>(Arrays.asList(item("a", 0x10000, 1L))),
                    null, null, null, 0, token);
            // Reached only if no exception was thrown.
            fail("a cancelled operation went on");
        } catch (AbortedException expected) {
            // A count of zero shows that no item was stored before the abort.
            assertEquals(0, library.countEntities(new MediaQuery(0)));
        }
    }
}
