package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.device.local.LocalDeviceDiscoveryService;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide registry of the devices (the Device family) and of the discovery services that
 * report them. The older MediaDevice registry is unnamed.DeviceManager. The device list is
 * replaced, never edited in place, so callers can iterate what they got without the lock.
 */
public class DeviceManager {
    private static final String TAG = "RP-DevicesManagement";
    private static DeviceManager sInstance;

    private final Context context;
    private ArrayList<DeviceDiscoveryService> services = new ArrayList<DeviceDiscoveryService>();
    private ArrayList<Device> devices = new ArrayList<Device>();
    private boolean started;
    private Device selectedDevice;

    private DeviceManager(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static void init(Context context) {
        initialize(context);
    }

    public static synchronized DeviceManager getInstance() {
        return sInstance;
    }

    /** Closes the services and devices and drops the manager; initialize builds a new one. */
    public static void release() {
        DeviceManager manager;
        synchronized (DeviceManager.class) {
            manager = sInstance;
            sInstance = null;
        }
        if (manager != null) {
            manager.close();
        }
    }

    public static void shutdown() {
        release();
    }

    /** Builds the discovery services (local storage volumes, the cloud account) and runs them. */
    public void start() {
        ArrayList<DeviceDiscoveryService> list;
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
            services.add(new LocalDeviceDiscoveryService(context));
            services.add(new DeviceActivator(context, new CloudDevice(context)));
            list = new ArrayList<DeviceDiscoveryService>(services);
        }
        for (DeviceDiscoveryService service : list) {
            service.scanDevices();
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /** Starts the manager if needed; with rescan, every service scans again. */
    public void startDiscovery(boolean rescan) {
        if (!isStarted()) {
            start();
            return;
        }
        if (rescan) {
            ArrayList<DeviceDiscoveryService> list;
            synchronized (this) {
                list = new ArrayList<DeviceDiscoveryService>(services);
            }
            for (DeviceDiscoveryService service : list) {
                service.scanDevices();
            }
        }
    }

    /** A device whose id is already listed is ignored. */
    void addDevice(DeviceDiscoveryService service, Device device) {
        if (device == null) {
            return;
        }
        synchronized (this) {
            for (Device d : devices) {
                if (d.getDeviceId().equals(device.getDeviceId())) {
                    Logger.d(TAG, "already listed: " + device.getDeviceId());
                    return;
                }
            }
            ArrayList<Device> list = new ArrayList<Device>(devices);
            list.add(device);
            devices = list;
        }
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("device", device);
        NotificationCenter.getInstance().postNotification("devman.didDiscoverDevice", info, this);
    }

    /** Matches by identity. */
    public void removeDevice(DeviceDiscoveryService service, Device device) {
        if (device == null) {
            return;
        }
        synchronized (this) {
            ArrayList<Device> list = new ArrayList<Device>(devices.size());
            for (Device d : devices) {
                if (d != device) {
                    list.add(d);
                }
            }
            devices = list;
            if (selectedDevice == device) {
                selectedDevice = null;
            }
        }
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("device", device);
        NotificationCenter.getInstance().postNotification("devman.didRemoveDevice", info, this);
    }

    /** The first device, in discovery order, whose type shares a bit with the flags. */
    public synchronized Device getDevice(int flags) {
        for (Device d : devices) {
            if ((d.getType() & flags) != 0) {
                return d;
            }
        }
        return null;
    }

    public synchronized Device getDevice(String id) {
        if (id == null) {
            return null;
        }
        for (Device d : devices) {
            if (id.equals(d.getDeviceId())) {
                return d;
            }
        }
        return null;
    }

    public Device getDeviceByType(int flags) {
        return getDevice(flags);
    }

    public Device getDeviceById(String id) {
        return getDevice(id);
    }

    public Device findDevice(String id) {
        return getDevice(id);
    }

    public Device getDeviceByService(String id) {
        return getDevice(id);
    }

    /** Every device whose type shares a bit with the flags, in a new list. */
    public synchronized ArrayList<Device> getDevices(int flags) {
        ArrayList<Device> list = new ArrayList<Device>();
        for (Device d : devices) {
            if ((d.getType() & flags) != 0) {
                list.add(d);
            }
        }
        return list;
    }

    public ArrayList<Device> getDevicesByType(int flags) {
        return getDevices(flags);
    }

    public ArrayList<Device> getDevicesByFlags(int flags) {
        return getDevices(flags);
    }

    public ArrayList<Device> listDevices(int flags) {
        return getDevices(flags);
    }

    /** The devices whose type shares no bit with the flags. */
    public synchronized ArrayList<Device> getOtherDevices(int flags) {
        ArrayList<Device> list = new ArrayList<Device>();
        for (Device d : devices) {
            if ((d.getType() & flags) == 0) {
                list.add(d);
            }
        }
        return list;
    }

    /** Like getDevices, but only devices in state 3 (connected). */
    public synchronized ArrayList<Device> getConnectedDevicesByType(int flags) {
        ArrayList<Device> list = new ArrayList<Device>();
        for (Device d : devices) {
            if ((d.getType() & flags) != 0 && d.getState() == 3) {
                list.add(d);
            }
        }
        return list;
    }

    public ArrayList<String> getIdentifiers(int flags) {
        ArrayList<String> ids = new ArrayList<String>();
        for (Device d : getDevices(flags)) {
            ids.add(d.getDeviceId());
        }
        return ids;
    }

    public ArrayList<String> getDeviceIds(int flags) {
        return getIdentifiers(flags);
    }

    /** The ids of the devices whose items notifications are made for. */
    public ArrayList<String> getNotificationIds(int flags) {
        return getIdentifiers(flags);
    }

    /** The primary storage device: type 1 exactly. */
    public synchronized LocalDevice getLocalDevice() {
        for (Device d : devices) {
            if (d.getType() == 1) {
                return (LocalDevice) d;
            }
        }
        return null;
    }

    /** The storage device whose root holds the path; the deepest root wins. */
    public LocalDevice getDeviceByPath(String path) throws IOException {
        String canonicalPath = new File(path).getCanonicalPath();
        LocalDevice best = null;
        int bestLength = -1;
        for (Device d : getDevices(3)) {
            LocalDevice local = (LocalDevice) d;
            String root;
            try {
                root = local.getRoot().getCanonicalPath();
            } catch (IOException e) {
                root = local.getRoot().getAbsolutePath();
            }
            if (canonicalPath.startsWith(root) && root.length() > bestLength) {
                best = local;
                bestLength = root.length();
            }
        }
        return best;
    }

    /** Where files that are only needed for a while (downloads for playback) are kept. */
    public Device getTransientStorage() {
        return getLocalDevice();
    }

    public synchronized Device getSelectedDevice() {
        return selectedDevice != null ? selectedDevice : getLocalDevice();
    }

    public synchronized void setSelectedDevice(Device device) {
        selectedDevice = device;
    }

    /** The first device that supports the URL resolves it; with none, the listener gets an error. */
    public void resolveShareUrl(URL url, Device.ShareUrlListener listener) {
        List<Device> list;
        synchronized (this) {
            list = devices;
        }
        for (Device d : list) {
            if (d.isUrlSupported(url)) {
                d.resolveShareUrl(url, listener);
                return;
            }
        }
        listener.deviceDidResolveShareURL(null, null, new DeviceException(0, "", "No device resolves " + url));
    }

    /** Sends the story to the connected cast receiver. */
    public void startCastPresentation(RealTimesGroup group) {
        ChromecastManager.getInstance().castStory(group);
    }

    private void close() {
        ArrayList<DeviceDiscoveryService> serviceList;
        ArrayList<Device> deviceList;
        synchronized (this) {
            serviceList = new ArrayList<DeviceDiscoveryService>(services);
            deviceList = new ArrayList<Device>(devices);
            services.clear();
            devices = new ArrayList<Device>();
            started = false;
        }
        for (DeviceDiscoveryService service : serviceList) {
            try {
                service.close();
            } catch (Exception e) {
                Logger.d(TAG, "close service: " + e.getMessage());
            }
        }
        for (Device d : deviceList) {
            try {
                d.close();
            } catch (Exception e) {
                Logger.d(TAG, "close device: " + e.getMessage());
            }
        }
    }

    /** Enables one fixed device and lists it. */
    static class DeviceActivator extends DeviceDiscoveryService {
        private final Device device;

        DeviceActivator(Context context, Device device) {
            super(context);
            this.device = device;
        }

        @Override
        public void scanDevices() {
            device.putExtra(true, "dev.prop.enabled");
            addDevice(device);
        }

        @Override
        public void close() {
            device.close();
        }
    }
}
