package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/** Job 3: a share link someone received opens the shared item through the device manager's resolver. */
@RunWith(RobolectricTestRunner.class)
public class ShareRequestTest {

    @Before
    public void setUp() {
        CloudStandIn.start();
        CloudStandIn.createAccount("bob@example.com", "secret", "free");
        EventTracker.initialize(RuntimeEnvironment.getApplication());
        // EventTracker is set up before DeviceManager, in the same order CloudSignIn.signIn uses.
        DeviceManager.initialize(RuntimeEnvironment.getApplication());
        DeviceManager.getInstance().start();
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    /** What the listener heard: the device, the item and the error. */
    private Object[] resolve(String link) throws Exception {
        // Slot 0 holds the device, slot 1 the item and slot 2 the error.
        final Object[] heard = new Object[3];
        final CountDownLatch done = new CountDownLatch(1);
        DeviceManager.getInstance().resolveShareUrl(new URL(link), new Device.ShareUrlListener() {
            @Override
            public void deviceDidResolveShareURL(Device device, MediaItem item, Exception err) {
                heard[0] = device;
                heard[1] = item;
                heard[2] = err;
                done.countDown();
            }
        });
        // Fails the test if the listener is not called within ten seconds, rather than returning
        // empty slots.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return heard;
    }

    @Test
    public void aShareLinkOpensTheSharedItemAndAnUnknownOneIsRefused() throws Exception {
        String id = CloudStandIn.addMedia("bob@example.com", new JSONObject()
                .put("type", "photo").put("media_type", "photo").put("title", "Beach").put("file_name", "Beach.jpg").put("file_size", 2048));
        String link = CloudStandIn.shareLink(id);

        Object[] heard = resolve(link);
        assertNull(heard[2]);
        // assertSame: the listener gets the very device object the manager holds as device 8.
        assertSame(DeviceManager.getInstance().getDevice(8), heard[0]);
        MediaItem item = (MediaItem) heard[1];
        assertEquals("Beach", item.getTitle());
        // The item keeps the link it was opened from under shareUrlKey, unchanged as text.
        assertEquals(link, item.getPropertyValue(MediaItem.shareUrlKey).toString());

        // Keeps the link up to and including its last '/', and swaps the rest for an unknown key;
        // a link ending in "/s/abc" becomes "/s/nosuchkey".
        heard = resolve(link.substring(0, link.lastIndexOf('/') + 1) + "nosuchkey");
        assertNull(heard[1]);
        assertNotNull(heard[2]);
    }
}
