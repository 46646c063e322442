package com.altarel.IMP.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/** For tests: hands a phone storage device to the manager, as the storage discovery does. */
public final class PhoneStorage extends DeviceDiscoveryService {
    public PhoneStorage(Context context) {
        super(context);
    }

    /** The phone's primary storage volume, as the system reports it (the storage discovery lists it). */
    public static void mountPrimary() {
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "primary", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
    }

    @Override
    public void scanDevices() {
    }

    public void publish(Device device) {
        addDevice(device);
    }
}
