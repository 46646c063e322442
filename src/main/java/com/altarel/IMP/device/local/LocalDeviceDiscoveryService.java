/*
 * Keeps local storage volumes registered as devices. scanDevices adds the primary external storage
 * and then the other storage directories. Two broadcast receivers, both running on a private
 * HandlerThread, add volumes as they mount and remove them as they are taken out. The constructor
 * must start that thread before registering the receivers, and close unregisters both receivers
 * before quitting the thread.
 */
package com.altarel.IMP.device.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceDiscoveryService;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.Logger;
import com.altarel.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public class LocalDeviceDiscoveryService extends DeviceDiscoveryService {

    /**
     * Handles ACTION_MEDIA_MOUNTED on the scan thread. The path of the intent's data URI is the
     * mount point passed to mountDevice.
     */
    private BroadcastReceiver mountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                mountDevice(intent.getData().getPath());
            }
        }
    };

    /**
     * Handles normal and bad removal alike. Any exception from reading the URI or from
     * unmountDevice is swallowed inside onReceive.
     */
    private BroadcastReceiver unmountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_MEDIA_REMOVED.equals(action)
                    || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                try {
                    unmountDevice(intent.getData().getPath());
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * The receivers are registered with a Handler on this thread's looper, so onReceive runs here
     * and not on the main thread.
     */
    private HandlerThread scanThread = new HandlerThread("local_dev_dis");

    public LocalDeviceDiscoveryService(Context context) {
        super(context);

        // The thread has to be started first, because getLooper() returns null for a thread that
        // has not started.
        scanThread.start();
        Handler handler = new Handler(scanThread.getLooper());

        IntentFilter intent = new IntentFilter();
        intent.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media intents carry file: URIs. A filter with no scheme matches only intents that have
        // no data, so without this line no broadcast would arrive.
        intent.addDataScheme("file");
        // The permission argument is null, and the handler routes delivery to the scan thread.
        context.registerReceiver(mountReceiver, new IntentFilter(intent), null, handler);

        intent = new IntentFilter();
        intent.addAction(Intent.ACTION_MEDIA_REMOVED);
        intent.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intent.addDataScheme("file");
        context.registerReceiver(unmountReceiver, new IntentFilter(intent), null, handler);
    }

    @Override
    public void close() {
        // Both receivers are unregistered before the looper quits, so no broadcast is posted to a
        // dead thread.
        getContext().unregisterReceiver(mountReceiver);
        getContext().unregisterReceiver(unmountReceiver);

        scanThread.quit();
        scanThread = null;

        super.close();
    }

    @Override
    public void scanDevices() {
        Context context = getContext();
        StorageHelper storageHelper = StorageHelper.getInstance();
        Collection<File> volumes = storageHelper.getStorageDirs();
        HashSet<String> volumeNames = new HashSet<String>();
        String externalStorage = null;

        // The primary storage is added first, with 1, and its name goes into volumeNames so that a
        // later volume with the same name is skipped.
        File root = StorageHelper.getExternalStorage();
        try {
            // The canonical path is compared below against each volume's canonical path, so the
            // same storage reached through a symlink is still recognised.
            externalStorage = root.getCanonicalPath();
            String name = storageHelper.getVolumeName(externalStorage);
            Device device = new LocalDevice(context, 1, name, root, false);
            device.putExtra(true, "dev.prop.enabled");
            addDevice(device);
            volumeNames.add(name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each volume goes through the same steps: skip the primary path, skip unnamed writable
        // volumes, and label unnamed read-only ones "ro_extSdCard". For example, two unnamed
        // read-only cards give one device, because the second is skipped as a duplicate name.
        for (File volumePath : volumes) {
            try {
                String rootCanonicalPath = volumePath.getCanonicalPath();
                // ensure we have a volume path and not external storage
                if (!rootCanonicalPath.equalsIgnoreCase(externalStorage)) {
                    String volumeName = StorageHelper.getInstance().getVolumeName(rootCanonicalPath);
                    boolean readOnly = false;

                    if (volumeName == null) {
                        // unnamed volumes are only added when they are read-only
                        if (StorageHelper.getInstance().isReadOnly(volumePath)) {
                            volumeName = "ro_extSdCard";
                            readOnly = true;
                        } else {
                            continue;
                        }
                    }

                    if (volumeNames.contains(volumeName)) {
                        continue;
                    }

                    Device device = new LocalDevice(context, 2, volumeName, volumePath, readOnly);
                    device.putExtra(true, "dev.prop.enabled");
                    addDevice(device);
                    volumeNames.add(volumeName);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Applies the same filter as scanDevices to one mount point. Duplicates are checked by name
     * through DeviceManager instead of a local set, since earlier scans already registered their
     * devices there.
     */
    private void mountDevice(String root) {
        Context context = getContext();
        Logger.d("RP-MediaScanner", "onMounted(" + root + ")");
        String externalStorage = null;

        try {
            // On failure externalStorage stays null, so any mounted path is processed.
            externalStorage = StorageHelper.getExternalStorage().getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File file = new File(root);
            String rootCanonicalPath = file.getCanonicalPath();

            // ensure we have a volume path and not external storage
            if (!rootCanonicalPath.equalsIgnoreCase(externalStorage)) {
                String volumeName = StorageHelper.getInstance().getVolumeName(rootCanonicalPath);
                boolean readOnly = false;

                if (volumeName == null) {
                    // unnamed volumes are only added when they are read-only
                    if (StorageHelper.getInstance().isReadOnly(file)) {
                        volumeName = "ro_extSdCard";
                        readOnly = true;
                    } else {
                        return;
                    }
                }

                if (DeviceManager.getInstance().getDevice(volumeName) != null) {
                    return;
                }

                Device device = new LocalDevice(context, 2, volumeName, file, readOnly);
                device.putExtra(true, "dev.prop.enabled");
                addDevice(device);
                Logger.i("RP-MediaScanner", "mounted device: " + volumeName + ", root: " + file.getCanonicalPath());
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Looks up the device by its mount path. If the lookup throws IOException or finds nothing,
     * the method does nothing.
     */
    private void unmountDevice(String root) {
        Logger.d("RP-MediaScanner", "onUnmounted(" + root + ")");
        LocalDevice localDevice = null;
        try {
            localDevice = DeviceManager.getInstance().getDeviceByPath(root);
        } catch (IOException ex) {
        }

        if (localDevice != null) {
            try {
                File rootFile = localDevice.getRoot();
                // The name and root are read before reset() so both log lines can report them.
                String name = localDevice.getName();

                Logger.i("RP-MediaScanner", "unmounting device: " + name + ", root: " + rootFile.getCanonicalPath());

                localDevice.reset();

                // A failing close is ignored, so the device is still removed from DeviceManager
                // below.
                try {
                    localDevice.close();
                } catch (Exception ignored) {
                }

                DeviceManager.getInstance().removeDevice(this, localDevice);

                Logger.i("RP-MediaScanner", "unmounted device: " + name + ", root: " + rootFile.getCanonicalPath());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
