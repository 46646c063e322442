package com.altarel.IMP.suggestedstories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.local.LocalDeviceDiscoveryService;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Suggested stories: the phone's photos of the last days become one video (event) story that is
 * stored in the library and announced to its listeners, titled by its dates.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryGeneratorTest {

    private LocalDeviceDiscoveryService phones;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceManager.initialize(app);
        MediaLibrary.initialize(app);
        // the phone's storage volume, as the system reports it
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Phone", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        phones = new LocalDeviceDiscoveryService(app);
        phones.scanDevices();
    }

    @After
    public void tearDown() {
        StoryGenerator.shutdown();
        phones.close();
        MediaLibrary.releaseInstance();
        DeviceManager.release();
    }

    /** Three photos of the phone, taken hoursAgo + 1..3 hours ago, in the library. */
    private static void addPhotos(String name, int hoursAgo) {
        String phone = DeviceManager.getInstance().getDevice(1).getDeviceId();
        List<MediaItem> photos = new ArrayList<MediaItem>();
        for (int i = 1; i <= 3; i++) {
            MediaItem item = new MediaItem();
            item.setPersistentId(name + i);
            item.setTitle(name + i);
            item.setDeviceId(phone);
            item.setMediaType(0x10000);
            item.setReleaseDate(new Date(System.currentTimeMillis() - (hoursAgo + i) * 3600000L));
            photos.add(item);
        }
        MediaLibrary.getInstance().addEntities(photos);
    }

    @Test
    public void recentPhotosBecomeAVideoStory() {
        addPhotos("photo", 0);

        // RTGrouper learns of new stories from the library's change notification
        final List<RealTimesGroup> stories = new ArrayList<RealTimesGroup>();
        NotificationObserver observer = (name, data, sender) -> {
            for (Object added : ((MediaLibraryNotification<?>) data).getAddedEntities()) {
                if (added instanceof RealTimesGroup) {
                    stories.add((RealTimesGroup) added);
                }
            }
        };
        NotificationCenter.getInstance().addObserver(observer, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        try {
            StoryGenerator.init(RuntimeEnvironment.getApplication());
            StoryGenerator.getInstance().run();
        } finally {
            NotificationCenter.getInstance().removeObserver(observer, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        }

        assertEquals(1, stories.size());
        RealTimesGroup story = stories.get(0);
        assertTrue(story.isPersisted());
        assertEquals(4, story.getGroupType());
        // titled by its dates, as a story without places is
        assertNotNull(story.getTitle());
        assertEquals(64, story.getFlags() & 64);
    }

    /** Stories of different events are different stories: each has its own persistent id. */
    @Test
    public void eachGeneratedStoryHasItsOwnId() {
        StoryGenerator.init(RuntimeEnvironment.getApplication());
        addPhotos("beach", 30);
        StoryGenerator.getInstance().run();
        AppSettings.setLong("story_generator_last_run", System.currentTimeMillis() - 20 * 3600000L);
        addPhotos("party", 10);
        StoryGenerator.getInstance().run();

        List<RealTimesGroup> stories = MediaQueryResult.toList(MediaLibrary.getInstance().queryAll(new MediaQuery(1)));
        assertEquals(2, stories.size());
        assertNotEquals(stories.get(0).getPersistentId(), stories.get(1).getPersistentId());
        // read back with the photos each was made of
        assertEquals(3, stories.get(0).getItems().size());
    }
}
