package com.altarel.IMP.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import com.altarel.IMP.ui.application.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import unnamed.LocalDevice;
import unnamed.MediaDevice;

/**
 * Home brings up the device layer: one manager holds both device families, the older layer's
 * devices its discovery reports and the Device family that start() lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Test
    public void homeStartsOneManagerForBothDeviceFamilies() {
        // the phone's storage volume, as the system reports it
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "primary", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Robolectric.buildActivity(Home.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();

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
}
