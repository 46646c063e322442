package com.altarel.IMP.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.realtimes.notifications.RTNotificationService;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.LocalDevice;
import unnamed.MediaDevice;

/**
 * Home brings up the device layer: one manager holds both device families, the older layer's
 * devices its discovery reports and the Device family that start() lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Before
    public void startHome() {
        PhoneStorage.mountPrimary();
        OpenHome.start();
    }

    @Test
    public void homeStartsOneManagerForBothDeviceFamilies() {
        DeviceManager manager = DeviceManager.getInstance();
        // the phone's storage in both families
        LocalDevice phone = manager.getLocalDevice();
        assertNotNull(phone);
        assertTrue(manager.getDevice(1) instanceof com.altarel.IMP.device.local.LocalDevice);
        // devices the older discovery reported to the same manager: the web videos and the cloud
        MediaDevice web = manager.getDeviceByType(1024);
        assertSame(web, manager.getDeviceById(web.getId()));
        assertNotNull(manager.getDeviceByType(8));
        // and the Device family's cloud account
        assertNotNull(manager.getDevice(8));
    }

    /** A service holds the manager from onCreate to onDestroy; letting it go leaves Home's. */
    @Test
    public void aServiceLettingTheManagerGoLeavesHomesDevices() {
        DeviceManager manager = DeviceManager.getInstance();
        LocalDevice phone = manager.getLocalDevice();
        MediaDevice cloud = manager.getDeviceByType(8);

        Robolectric.buildService(RTNotificationService.class).create().destroy();

        assertSame(manager, DeviceManager.getInstance());
        assertSame(phone, manager.getLocalDevice());
        assertSame(cloud, manager.getDeviceByType(8));
    }
}
