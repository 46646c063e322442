package com.altarel.IMP.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaLibrary;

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

    /** Starts the device layer and the library and hands them the phone's files folder as its (enabled) storage device. */
    public static LocalDevice publishPhone() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceManager.initialize(context);
        MediaLibrary.initialize(context);
        EventTracker.initialize(context);
        LocalDevice phone = new LocalDevice(context, 1, "Phone", context.getFilesDir(), false);
        phone.putExtra(true, "dev.prop.enabled"); // as the storage discovery marks it
        new PhoneStorage(context).publish(phone);
        return phone;
    }

    @Override
    public void scanDevices() {
    }

    public void publish(Device device) {
        addDevice(device);
    }
}
