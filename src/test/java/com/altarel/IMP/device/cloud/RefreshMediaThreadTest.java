package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 2: once signed in, the refresh thread brings the account's cloud media into the library, and later uploads with the next refresh. */
@RunWith(RobolectricTestRunner.class)
public class RefreshMediaThreadTest {

    private CloudDevice device;

    private static void addMedia(String title) throws Exception {
        CloudStandIn.addMedia("ann@example.com", new JSONObject().put("type", "photo").put("media_type", "photo")
                .put("title", title).put("file_name", title + ".jpg").put("file_size", 2048));
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        addMedia("Beach");
        addMedia("Dog");
        MediaLibrary.releaseInstance(); // a library another test left open
        MediaLibrary.initialize(app);
        CloudSignIn.signIn("ann@example.com", "secret");
        device = (CloudDevice) DeviceManager.getInstance().getDevice(8);
    }

    @After
    public void tearDown() {
        CloudSignIn.signOut();
        MediaLibrary.releaseInstance();
        CloudStandIn.stop();
    }

    /** The titles of the library's items from the cloud device, once it holds expected of them. */
    private Set<String> libraryTitles(int expected) throws InterruptedException {
        Set<String> titles = new TreeSet<String>();
        for (int i = 0; i < 300 && titles.size() < expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            titles.clear();
            MediaQueryResult<MediaItem> all = MediaLibrary.getInstance().queryAll(new MediaQuery(0));
            for (int k = 0; k < all.size(); k++) {
                if (device.getId().equals(all.get(k).getDeviceId())) {
                    titles.add(all.get(k).getTitle());
                }
            }
        }
        return titles;
    }

    @Test
    public void signInSyncsTheCloudMediaAndARefreshTheNewUpload() throws Exception {
        assertEquals(new TreeSet<String>(Arrays.asList("Beach", "Dog")), libraryTitles(2));

        addMedia("Cat");
        device.refreshMedia();
        assertEquals(new TreeSet<String>(Arrays.asList("Beach", "Cat", "Dog")), libraryTitles(3));
    }

    /** A refresh of 64 new items stores them all (their number is no reconcile flag: as 0x40 it made them partial records). */
    @Test
    public void aRefreshOfSixtyFourNewItemsStoresThemAll() throws Exception {
        libraryTitles(2);
        for (int i = 0; i < 64; i++) {
            addMedia("P" + i);
        }
        device.refreshMedia();
        assertEquals(66, libraryTitles(66).size());
    }
}
