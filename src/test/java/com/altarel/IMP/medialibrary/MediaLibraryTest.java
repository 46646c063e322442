package com.altarel.IMP.medialibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.After;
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
        DeviceManager.release();
        DeviceManager.initialize(context);
        MediaLibrary.initialize(context);
    }

    @After
    public void tearDown() {
        MediaLibrary.releaseInstance();
        DeviceManager.release();
    }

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
        library.addEntities(Arrays.asList(
                item("beach", 0x10000, 3000L), item("clip", 0x8000, 5000L),
                item("city", 0x10000, 1000L), item("dog", 0x10000, 2000L)));

        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(0x10000), MediaItem.MEDIA_TYPE, 8));
        query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));
        List<MediaItem> photos = MediaQueryResult.toList(library.queryAll(query));

        List<String> titles = new ArrayList<String>();
        for (MediaItem photo : photos) {
            titles.add(photo.getTitle());
        }
        assertEquals(Arrays.asList("beach", "dog", "city"), titles);
    }

    @Test
    public void reconciledChangesAreStoredAndPosted() {
        final List<Object> posted = new ArrayList<Object>();
        NotificationObserver observer = (name, data, sender) -> posted.add(data);
        NotificationCenter.getInstance().addObserver(observer, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        try {
            MediaLibrary library = MediaLibrary.getInstance();
            // Nothing removed; two items new to the device.
            int changes = library.reconcileChanges("local", null,
                    new ArrayList<MediaItem>(Arrays.asList(item("a", 0x10000, 1L), item("b", 0x10000, 2L))),
                    null, new ArrayList<MediaItemGroup>());

            assertTrue(changes > 0);
            MediaQuery all = new MediaQuery(0);
            assertEquals(2, library.countEntities(all));
            assertTrue(posted.size() > 0);
            MediaLibraryNotification<?> notification = (MediaLibraryNotification<?>) posted.get(0);
            assertNotNull(notification);
        } finally {
            NotificationCenter.getInstance().removeObserver(observer, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        }
    }
}
