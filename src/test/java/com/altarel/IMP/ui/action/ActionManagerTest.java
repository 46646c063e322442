package com.altarel.IMP.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.altarel.IMP.activity.stickeredphotoeditor.StickeredPhotoExporter;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceDiscoveryService;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Actions on a selection: a rename and a delete through ActionManager change the library.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionManagerTest {
    private Application app;
    private LocalDevice phone;
    private MediaItem photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaLibrary.initialize(app);
        DeviceManager.initialize(app);
        EventTracker.init(app);

        // the phone's storage volume, listed the way the local discovery service lists one
        File root = new File(app.getFilesDir(), "volume");
        root.mkdirs();
        phone = new LocalDevice(app, 1, "Phone", root, false);
        new DeviceDiscoveryService(app) {
            @Override
            public void scanDevices() {
                addDevice(phone);
            }
        }.scanDevices();

        // a made photo of that volume in the library
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        photo = StickeredPhotoExporter.writePhoto(bitmap, new File(root, "beach.jpg"));
        photo.setDeviceId(phone.getDeviceId());
        MediaLibrary.getInstance().addEntities(Collections.singletonList(photo));
    }

    @After
    public void tearDown() {
        EventTracker.release();
        DeviceManager.release();
        MediaLibrary.releaseInstance();
    }

    @Test
    public void renameAndDeleteChangeTheLibrary() throws Exception {
        final int[] action = new int[1];
        final CountDownLatch renamed = new CountDownLatch(1);
        ActionManager.getInstance().renameEntity(photo, "Sunset", new ActionManager.ActionResultListener() {
            @Override
            public void onActionResult(ActionManager sender, int type, String tag, List<MediaRecord> added, List<MediaRecord> skipped, List<MediaRecord> failed, List<Exception> errors) {
                action[0] = type;
                renamed.countDown();
            }
        });
        assertTrue(renamed.await(10, TimeUnit.SECONDS));
        assertEquals(5, action[0]);
        assertEquals("Sunset", stored().first().getTitle());

        final CountDownLatch deleted = new CountDownLatch(1);
        List<Device> devices = new ArrayList<Device>();
        devices.add(phone);
        ActionManager.getInstance().deleteFromDevices(new Selection(photo), devices, new HashMap<String, Object>(), new ActionManager.ActionResultListener() {
            @Override
            public void onActionResult(ActionManager sender, int type, String tag, List<MediaRecord> added, List<MediaRecord> skipped, List<MediaRecord> failed, List<Exception> errors) {
                action[0] = type;
                deleted.countDown();
            }
        });
        assertTrue(deleted.await(10, TimeUnit.SECONDS));
        assertEquals(6, action[0]);
        assertTrue(stored().isEmpty());
    }

    private com.altarel.IMP.medialibrary.MediaQueryResult<MediaItem> stored() {
        List<String> ids = new ArrayList<String>();
        ids.add(photo.getPersistentId());
        return MediaLibrary.getInstance().queryAll(MediaQuery.forIds(ids));
    }
}
