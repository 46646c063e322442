/*
 * Owns the app's media devices and the discovery services that report them, and announces changes
 * through NotificationCenter. The MediaDevice discoverers built in the constructor report through
 * onDiscoveryData and onDeviceFound. Those check the id and pass new devices to
 * addDiscoveredDevice, which lists them only after setDeviceDiscoveryEnabled(true) has turned
 * discovery on and started the discoverers. The Device services built by start() are listed
 * through the package-private addDevice and unlisted through removeDevice(Device). initialize and
 * release count users of the shared instance and close it when the count runs out.
 */
package com.altarel.IMP.device;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.device.local.LocalDeviceDiscoveryService;
import com.altarel.IMP.device.twitter.TwitterDevice;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.util.Pair;

import com.altarel.IMP.ui.application.App;

import unnamed.AppConfig;
import unnamed.AppLog;
import unnamed.BonjourDiscovery;
import unnamed.CloudDevice;
import unnamed.CloudDeviceManager;
import unnamed.DeviceActivator;
import unnamed.DeviceBase;
import unnamed.DeviceDiscoverer;
import unnamed.DeviceDiscovery;
import unnamed.DeviceEventListener;
import unnamed.DeviceTimeKeeper;
import unnamed.DiscoveryCallback;
import unnamed.FacebookDevice;
import unnamed.ForwardingListener;
import unnamed.ItemFetchCallback;
import unnamed.LocalDevice;
import unnamed.LocalDeviceDiscovery;
import unnamed.MediaDevice;
import unnamed.PathLengthComparator;
import unnamed.ScratchpadDevice;
import unnamed.WebVideoDevice;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide registry of discovery services and the devices they report. Additions and removals
 * replace `devices` with a new list under the lock instead of editing it in place.
 * It holds both device families: the older MediaDevice family (the DeviceDiscoverer services,
 * served by getDeviceByType/ById, getDevicesByType, getLocalDevice) and the Device family (the
 * DeviceDiscoveryService services that start() runs, served by getDevice and getDevices).
 */
public class DeviceManager implements Closeable, DiscoveryCallback, DeviceEventListener
{
    /**
     * Used only by the Logger calls on the Device-family paths; the MediaDevice paths pass the
     * same text as a literal.
     */
    private static final String TAG = "RP-DevicesManagement";
    /**
     * Created lazily by getInstance or initialize and set back to null by release, so after a
     * release the next call builds a new manager with new services.
     */
    private static DeviceManager sInstance = null;
    /** initialize calls not yet matched by release; the manager stays open while this is above zero. */
    private static int holders;
    private Context context;
    /**
     * Starts false, so addDiscoveredDevice drops every reported device until
     * setDeviceDiscoveryEnabled(true) flips it; building the manager alone lists nothing.
     */
    private boolean discoveryEnabled;
    /**
     * Kept in the order the constructor adds them; setDeviceDiscoveryEnabled, reverseConnect and
     * close all walk it in that order.
     */
    private ArrayList<DeviceDiscoverer> discoveryServices;
    /**
     * close() is the one place that clears this list in place, and it copies it first under the
     * same lock.
     */
    private ArrayList<MediaDevice> devices;
    /**
     * Set once by close() and never reset on this instance; while it is true onDiscoveryData
     * ignores all data, and disabling discovery closes the CloudDeviceManager instead of
     * refreshing it.
     */
    private boolean shutDown = false;
    /**
     * Filled by start() and emptied by closeDeviceServices().
     */
    private ArrayList<DeviceDiscoveryService> services = new ArrayList<DeviceDiscoveryService>();
    /**
     * Replaced rather than edited on every change, so a reader such as resolveShareUrl can walk a
     * reference it took under the lock after letting the lock go.
     */
    private ArrayList<Device> deviceList = new ArrayList<Device>();
    /**
     * Keeps start() from building services twice; closeDeviceServices() clears it so a later
     * start() builds them again.
     */
    private boolean started;

    /**
     * Only builds and wires the discoverers; none starts discovering until
     * setDeviceDiscoveryEnabled(true) calls startDiscovery on it.
     */
    private DeviceManager(Context context)
    {
        this.context = context;

        this.discoveryServices = new ArrayList();
        this.devices = new ArrayList();

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:DeviceManager ++");

        // The scratchpad device gets no autoconnect attribute, unlike the web video, cloud,
        // Facebook and Twitter devices below.
        ScratchpadDevice scratchpadDevice = new ScratchpadDevice(context);

        DeviceActivator scratchpadActivator = new DeviceActivator(context, scratchpadDevice);
        scratchpadActivator.setCallback(this);
        this.discoveryServices.add(scratchpadActivator);

        LocalDeviceDiscovery localDiscovery = new LocalDeviceDiscovery(context);
        localDiscovery.setCallback(this);
        this.discoveryServices.add(localDiscovery);

        WebVideoDevice webVideoDevice = new WebVideoDevice(this.context);
        webVideoDevice.setAttribute(Boolean.TRUE, "dev.prop.autoconnect");

        DeviceActivator webVideoActivator = new DeviceActivator(this.context, webVideoDevice);
        webVideoActivator.setCallback(this);
        this.discoveryServices.add(webVideoActivator);

        CloudDevice cloudDevice = new CloudDevice(this.context);
        cloudDevice.setAttribute(Boolean.TRUE, "dev.prop.autoconnect");

        DeviceActivator cloudActivator = new DeviceActivator(this.context, cloudDevice);
        cloudActivator.setCallback(this);
        this.discoveryServices.add(cloudActivator);

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:DeviceManager cloudDDS : "+ cloudActivator);

        DeviceDiscovery deviceDiscovery = new DeviceDiscovery(this.context);
        // DeviceDiscovery and CloudDeviceManager take this manager in both roles, as discovery
        // callback and as device event listener.
        deviceDiscovery.setCallbacks(this, this);
        this.discoveryServices.add(deviceDiscovery);

        BonjourDiscovery bonjourDiscovery = new BonjourDiscovery(this.context);
        bonjourDiscovery.setCallback(this);
        this.discoveryServices.add(bonjourDiscovery);

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:DeviceManager bjDDS : "+ bonjourDiscovery);

        CloudDeviceManager cloudDeviceManager = new CloudDeviceManager(this.context);
        cloudDeviceManager.setCallbacks(this, this);
        this.discoveryServices.add(cloudDeviceManager);

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:DeviceManager clDDS : "+ cloudDeviceManager);

        FacebookDevice facebookDevice = new FacebookDevice(this.context);
        // FacebookDevice.fetchDetails compares this attribute to Boolean.TRUE by identity, so it
        // must be the Boolean.TRUE constant and not a new Boolean.
        facebookDevice.setAttribute(Boolean.TRUE, "dev.prop.autoconnect");

        DeviceActivator facebookActivator = new DeviceActivator(this.context, facebookDevice);
        facebookActivator.setCallback(this);
        this.discoveryServices.add(facebookActivator);

        TwitterDevice twitterDevice = new TwitterDevice(this.context);
        twitterDevice.setAttribute(Boolean.TRUE, "dev.prop.autoconnect");

        DeviceActivator twitterActivator = new DeviceActivator(this.context, twitterDevice);
        twitterActivator.setCallback(this);
        this.discoveryServices.add(twitterActivator);

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:DeviceManager --");
    }

    /**
     * Falls back to the App instance as context when initialize was never called; a manager built
     * here is not counted in holders, so a single release() closes it.
     */
    public static synchronized DeviceManager getInstance()
    {
        if(sInstance == null)
            sInstance = new DeviceManager(App.getInstance());
        return sInstance;
    }

    /**
     * Lets one initialize holder go. The last one (or a call with none counted) drops the current
     * manager, then closes it, so the next getInstance() builds a fresh one; true when it did.
     */
    public static boolean release()
    {
        DeviceManager manager;
        synchronized(DeviceManager.class)
        {
            // Example: after two initialize calls holders is 2; the first release leaves 1 and
            // returns false, and the second reaches 0 and closes the manager.
            if (--holders > 0)
                return false;
            // Clamped so that extra release calls do not leave a negative count that the next
            // initialize calls would have to climb back from.
            holders = 0;
            manager = getInstance();
            sInstance = null;
        }
        // Closed outside the class lock, so getInstance callers are not held up by the shutdown
        // and may already get a new manager while this one closes.
        manager.close();
        return true;
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            // Keeps the application context when there is one, so the long-lived manager does not
            // hold on to an Activity.
            sInstance = new DeviceManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        // Counts every call, including those that find a manager already built; each needs a
        // matching release.
        holders++;
    }

    public static void init(Context context) {
        // Alias of initialize.
        initialize(context);
    }

    public static void shutdown() {
        // Alias of release; its result is dropped.
        release();
    }

    /** Builds the Device family's discovery services (local storage volumes, the cloud account) and runs them. */
    public void start() {
        ArrayList<DeviceDiscoveryService> list;
        // Services are built under the lock but scanned outside it, on a copy, so a scan that
        // calls back into this manager, or a concurrent closeDeviceServices, neither holds the
        // lock nor changes the list being walked.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
            services.add(new LocalDeviceDiscoveryService(context));
            // Named in full because the imported CloudDevice from the unnamed package has the same
            // simple name.
            com.altarel.IMP.device.cloud.CloudDevice cloudDevice = new com.altarel.IMP.device.cloud.CloudDevice(context);
            // like the older cloud device, it reconnects a stored sign-in once enabled
            cloudDevice.putExtra(Boolean.TRUE, "dev.prop.autoconnect");
            // Scans below run in this insertion order: storage volumes first, then the cloud
            // device's enabler.
            services.add(new DeviceEnabler(context, cloudDevice));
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
        // The first call only starts the manager, since start() already scans once; rescan has no
        // effect on that call.
        if (!isStarted()) {
            start();
            return;
        }
        if (rescan) {
            ArrayList<DeviceDiscoveryService> list;
            synchronized (this) {
                // Copied under the lock for the same reason as in start().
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
            // Duplicates are found by a linear scan on getDeviceId(); each listed device's id is
            // the receiver of equals, so it must not be null.
            for (Device d : deviceList) {
                if (d.getDeviceId().equals(device.getDeviceId())) {
                    Logger.d(TAG, "already listed: " + device.getDeviceId());
                    return;
                }
            }
            // Copy-on-write: a reader that took the old reference still sees a complete list.
            ArrayList<Device> list = new ArrayList<Device>(deviceList);
            list.add(device);
            deviceList = list;
        }
        // Posted outside the lock. The MediaDevice family posts the same notification name, so an
        // observer may find either a Device or a MediaDevice under the key device.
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
            // Matching by identity means an equal but different object with the same id stays
            // listed.
            ArrayList<Device> list = new ArrayList<Device>(deviceList.size());
            for (Device d : deviceList) {
                if (d != device) {
                    list.add(d);
                }
            }
            deviceList = list;
        }
        // Posted even when the device was not in the list.
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("device", device);
        NotificationCenter.getInstance().postNotification("devman.didRemoveDevice", info, this);
    }

    /** The first Device, in discovery order, whose type shares a bit with the flags. */
    public synchronized Device getDevice(int flags) {
        // Example: flags 3 matches a device of type 1 or type 2, whichever was discovered first;
        // flags 0 never matches, so the result is null.
        for (Device d : deviceList) {
            if ((d.getType() & flags) != 0) {
                return d;
            }
        }
        return null;
    }

    public synchronized Device getDevice(String id) {
        // Listed devices with a null id never match, because the argument id is the receiver of
        // equals.
        if (id == null) {
            return null;
        }
        for (Device d : deviceList) {
            if (id.equals(d.getDeviceId())) {
                return d;
            }
        }
        return null;
    }

    public Device findDevice(String id) {
        // Same lookup as getDevice(String).
        return getDevice(id);
    }

    public Device getDeviceByService(String id) {
        // Same lookup as getDevice(String).
        return getDevice(id);
    }

    /** Every Device whose type shares a bit with the flags, in a new list. */
    public synchronized ArrayList<Device> getDevices(int flags) {
        // A fresh list on each call, so callers may keep or change it without touching deviceList.
        ArrayList<Device> list = new ArrayList<Device>();
        for (Device d : deviceList) {
            if ((d.getType() & flags) != 0) {
                list.add(d);
            }
        }
        return list;
    }

    public ArrayList<Device> getDevicesByFlags(int flags) {
        // Same as getDevices.
        return getDevices(flags);
    }

    public ArrayList<Device> listDevices(int flags) {
        // Same as getDevices.
        return getDevices(flags);
    }

    /** The connected (state 3) Devices whose type shares a bit with the flags: the ones an inactive query takes. */
    public synchronized ArrayList<Device> getOtherDevices(int flags) {
        ArrayList<Device> list = new ArrayList<Device>();
        for (Device d : deviceList) {
            if ((d.getType() & flags) != 0 && d.getState() == 3) {
                list.add(d);
            }
        }
        return list;
    }

    public ArrayList<String> getIdentifiers(int flags) {
        // Ids come in the order getDevices returns them, from a snapshot, so devices listed later
        // do not show up.
        ArrayList<String> ids = new ArrayList<String>();
        for (Device d : getDevices(flags)) {
            ids.add(d.getDeviceId());
        }
        return ids;
    }

    public ArrayList<String> getDeviceIds(int flags) {
        // Same as getIdentifiers.
        return getIdentifiers(flags);
    }

    /** The ids of the devices whose items notifications are made for. */
    public ArrayList<String> getNotificationIds(int flags) {
        // Same ids as getIdentifiers for the same flags.
        return getIdentifiers(flags);
    }

    /** The storage Device whose root holds the path; the deepest root wins. */
    public com.altarel.IMP.device.local.LocalDevice getDeviceByPath(String path) throws IOException {
        // The argument is canonicalized first and its IOException propagates; only a root that
        // fails to canonicalize falls back to its absolute path.
        String canonicalPath = new File(path).getCanonicalPath();
        com.altarel.IMP.device.local.LocalDevice best = null;
        int bestLength = -1;
        // Flags 3 takes devices with type bit 1 or 2, and each is cast, so a device of another
        // class with those bits would throw ClassCastException.
        for (Device d : getDevices(3)) {
            // The local package's LocalDevice is named in full because the imported LocalDevice is
            // the one from the unnamed package.
            com.altarel.IMP.device.local.LocalDevice local = (com.altarel.IMP.device.local.LocalDevice) d;
            String root;
            try {
                root = local.getRoot().getCanonicalPath();
            } catch (IOException e) {
                root = local.getRoot().getAbsolutePath();
            }
            // Appending the separator stops a root from claiming a sibling with a longer name:
            // root /mnt/sd does not hold /mnt/sdcard/a because the tested prefix is /mnt/sd/,
            // while /mnt/sd itself matches through equals.
            boolean inside = canonicalPath.equals(root)
                    || canonicalPath.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
            // The longest root wins without sorting: for /a/b/c with roots /a and /a/b, the second
            // has length 4, which beats 2; on equal length the earlier device stays.
            if (inside && root.length() > bestLength) {
                best = local;
                bestLength = root.length();
            }
        }
        return best;
    }

    /** Where files that are only needed for a while (downloads for playback) are kept: the primary storage. */
    public Device getTransientStorage() {
        return getDevice(1);
    }

    /** Where a download goes: the primary storage (nothing selects another device). */
    public synchronized Device getSelectedDevice() {
        return getDevice(1);
    }

    /** The first Device that supports the URL resolves it; with none, the listener gets an error. */
    public void resolveShareUrl(URL url, Device.ShareUrlListener listener) {
        List<Device> list;
        synchronized (this) {
            // Only the reference is read under the lock; because deviceList is replaced and never
            // edited, the loop below walks a fixed list.
            list = deviceList;
        }
        for (Device d : list) {
            if (d.isUrlSupported(url)) {
                d.resolveShareUrl(url, listener);
                return;
            }
        }
        // With no match the listener is still called, with null for its first two arguments and a
        // DeviceException built from 0, an empty string and text naming the URL.
        listener.deviceDidResolveShareURL(null, null, new DeviceException(0, "", "No device resolves " + url));
    }

    /** Sends the story to the connected cast receiver. */
    public void startCastPresentation(RealTimesGroup group) {
        ChromecastManager.getInstance().castStory(group);
    }

    /**
     * No duplicate check is made here; onDiscoveryData and onDeviceFound check ids before calling.
     * Both callers are synchronized, so the notification below is posted while the caller still
     * holds this manager's lock.
     */
    private void addDiscoveredDevice(DeviceBase discoverer, final MediaDevice device)
    {
        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:addDiscoveredDevice ++ enabled : "+ this.discoveryEnabled);

        synchronized(this)
        {
            // Devices reported while discovery is off are dropped, not queued.
            if (!discoveryEnabled)
                return;
            if (AppConfig.debugModeDev)
                AppLog.info("RP-DevicesManagement", "DM:addDiscoveredDevice adding device : "+ device.getId());

            ArrayList list = new ArrayList(this.devices);
            list.add(device);
            this.devices = list;
        }

        HashMap info = new HashMap();
        info.put("device", device);
        NotificationCenter.getInstance().postNotification("devman.didDiscoverDevice", info, this);

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:addDiscoveredDevice -- device : "+ device.getId());
    }

    /**
     * Pairs each device with type bit 1 or 2 with its canonical root, using the absolute path when
     * canonicalization fails, and sorts the pairs longest path first for getDeviceForPath.
     */
    private ArrayList<Pair<String, MediaDevice>> getDevicesSortedByPath()
    {
        List localDevices = getInstance().getDevicesByType(3);
        ArrayList pairs = new ArrayList();
        Iterator iterator = localDevices.iterator();
        while(true)
        {
            if (!iterator.hasNext())
            {
                // Example: roots /storage (8 characters) and /storage/sd (11) sort as /storage/sd
                // first.
                Collections.sort(pairs, new PathLengthComparator(this));
                return pairs;
            }
            MediaDevice device = (MediaDevice)iterator.next();
            LocalDevice localDevice = (LocalDevice)device;
            File root = localDevice.getRootDir();
            String path;
            try
            {
                path = root.getCanonicalPath();
            }
            catch (Exception e)
            {
                path = root.getAbsolutePath();
            }
            Pair pair = new Pair(path, device);
            pairs.add(pair);
        }
    }

    /**
     * Returns -1 when shut down, 0 when a new device was created and handed to addDiscoveredDevice
     * (even if that dropped it because discovery is off), and 1 when a listed device with the same
     * identifier was updated through start(data).
     */
    @Override
    public synchronized int onDiscoveryData(DeviceBase discoverer, HashMap<String, String> data) {
        int opResult = -1;

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:tryToListOrUpdateDevice ++");

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:tryToListOrUpdateDevice step 1 : mbShutDown = "+ this.shutDown);

        if (!this.shutDown) {
            // A map without an identifier entry looks up null, matches no device and so creates a
            // new one.
            MediaDevice listed = getDeviceById(data.get("identifier"));

            if (listed == null) {
                MediaDevice device = discoverer.createDevice(data);
                addDiscoveredDevice(discoverer, device);
                opResult = 0;
            }
            else
            {
                listed.start(data);
                opResult = 1;
            }
        }

        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:tryToListOrUpdateDevice -- opResult : "+ opResult);

        return opResult;
    }

    public synchronized MediaDevice getDeviceByType(int typeMask)
    {
        // Returns the first match in list order, so which device wins depends on the order of
        // discovery.
        Iterator iterator = this.devices.iterator();

        while (iterator.hasNext())
        {
            MediaDevice device = (MediaDevice)iterator.next();
            if ((device.getType() & typeMask) != 0)
                return device;
        }

        return null;
    }

    public synchronized MediaDevice getDeviceById(String id)
    {
        // id may be null since it is the argument of equals, but each listed device's getId() is
        // the receiver and must not be null.
        Iterator iterator = this.devices.iterator();

        while (iterator.hasNext())
        {
            MediaDevice device = (MediaDevice)iterator.next();
            if (device.getId().equals(id))
                return device;
        }

        return null;
    }

    /**
     * Only devices that report requiresAuth() are tried; the first whose supportsDevice(url) is
     * true fetches. If none matches, the method returns without calling the callback.
     */
    public synchronized void refreshDeviceForItem(URL url, ItemFetchCallback callback) {
        Iterator iterator = this.devices.iterator();

        while (true) {
            if (!iterator.hasNext()) {
                return;
            }
            MediaDevice device = (MediaDevice) iterator.next();

            if (!device.requiresAuth())
                continue;

            if (device.supportsDevice(url)) {
                // ForwardingListener passes each result straight on and tolerates a null callback.
                device.fetchItems(url, new ForwardingListener(this, callback));
                return;
            }
        }
    }

    /**
     * The CloudDeviceManager is looked up under the lock and called outside it; after close() has
     * emptied the discoverer list none is found and nothing happens.
     */
    public void reverseConnect(String ip, String port, String id) {
        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:reverseConnect id = "+ id +" is with ip "+ ip +":"+ port);
        CloudDeviceManager cloudDeviceManager = null;
        Iterator iterator;

        synchronized(this) {
            iterator = this.discoveryServices.iterator();
            // Stops at the first CloudDeviceManager or when the list runs out; any other
            // discoverer loops back through the null check.
            do
            {
                if(!iterator.hasNext())
                    break;

                DeviceDiscoverer discoverer = (DeviceDiscoverer)iterator.next();

                if(!(discoverer instanceof CloudDeviceManager))
                    continue;

                cloudDeviceManager = (CloudDeviceManager)discoverer;
            }while(cloudDeviceManager == null);
        }
        if(cloudDeviceManager != null)
            cloudDeviceManager.reverseConnect(ip, port, id);

        if(AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:reverseConnect --");
    }

    /**
     * Applies the same duplicate-by-id rule as onDiscoveryData, but to a device the discoverer has
     * already built.
     */
    @Override
    public synchronized void onDeviceFound(DeviceBase discoverer, MediaDevice device)
    {
        String id = device.getId();
        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:deviceDiscoveryServiceDidDiscoverDevice ++ deviceID : "+ id);
        Iterator iterator = this.devices.iterator();
        // Leaves either by listing the device when the iterator runs dry, or by falling out of the
        // loop when an id matches, which leads to the already-listed log.
        do
        {
            if (!iterator.hasNext())
            {
                addDiscoveredDevice(discoverer, device);
                return;
            }
        }
        while (!((MediaDevice)iterator.next()).getId().equals(id));
        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:deviceDiscoveryServiceDidDiscoverDevice already listed deviceID : "+ id);
    }

    /**
     * Returns early when the flag is unchanged, so repeated calls neither restart nor refresh any
     * discoverer.
     */
    public synchronized void setDeviceDiscoveryEnabled(boolean enabled)
    {
        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "setDeviceDiscoveryEnabled ++ flag : "+ enabled);

        if (this.discoveryEnabled == enabled)
        {
            if (AppConfig.debugModeDev)
                AppLog.info("RP-DevicesManagement", "setDeviceDiscoveryEnabled --");

            return;
        }

        this.discoveryEnabled = enabled;

        Iterator<DeviceDiscoverer> iterator = this.discoveryServices.iterator();

        do
        {
            if (!iterator.hasNext())
            {
                if (!AppConfig.debugModeDev)
                    return;
                AppLog.info("RP-DevicesManagement", "setDeviceDiscoveryEnabled --");

                return;
            }

            DeviceDiscoverer service = iterator.next();

            // Bonjour discovery and the CloudDeviceManager start only if a type-8 device is listed
            // and has a manager. If not, they are skipped, and calling again with true does not
            // retry them, because the unchanged flag returns early; the flag must go false and
            // back to true.
            if (service instanceof BonjourDiscovery)
            {
                if (AppConfig.debugModeDev)
                    AppLog.info("RP-DevicesManagement", "setDeviceDiscoveryEnabled for remote devices dds");

                if (enabled)
                {
                    if ((getDeviceByType(8) == null) || (getDeviceByType(8).getManager() == null))
                        continue;
                    if (AppConfig.debugModeDev)
                        AppLog.info("RP-DevicesManagement", "DM:setDeviceDiscoveryEnabled for remote devices dds conds are met");
                    service.startDiscovery();
                    continue;
                }

                if (AppConfig.debugModeDev)
                    AppLog.info("RP-DevicesManagement", "DM:setDeviceDiscoveryEnabled to false for discovery");

                // Disabling refreshes Bonjour discovery rather than closing it, so the same object
                // stays usable for a later enable.
                service.refresh();
                continue;
            }

            if (service instanceof CloudDeviceManager)
            {
                if (AppConfig.debugModeDev)
                    AppLog.info("RP-DevicesManagement", "setDeviceDiscoveryEnabled for RPCloudDeviceDiscoveryService");

                if (enabled)
                {
                    if ((getDeviceByType(8) == null) || (getDeviceByType(8).getManager() == null))
                        continue;
                    if (AppConfig.debugModeDev)
                        AppLog.info("RP-DevicesManagement", "DM:setDeviceDiscoveryEnabled for RPCloudDeviceDiscoveryService conds are met");
                    service.startDiscovery();
                    continue;
                }
                if (AppConfig.debugModeDev)
                    AppLog.info("RP-DevicesManagement", "DM:setDeviceDiscoveryEnabled to false for RPCloudDeviceDiscoveryService");
                // Only while close() is running (shutDown set) is the CloudDeviceManager closed
                // here; otherwise it is refreshed like the others.
                if (this.shutDown)
                {
                    service.close();
                    continue;
                }
                service.refresh();
                continue;
            }

            // Every other discoverer, the activators included, follows the flag directly.
            if (enabled)
                service.startDiscovery();
            else
                service.refresh();
        }
        while (true);
    }

    public synchronized ArrayList<MediaDevice> getDevicesByType(int typeMask)
    {
        // A snapshot list; any shared bit matches, so mask 3 returns type 1 and type 2 devices
        // alike.
        ArrayList list = new ArrayList(this.devices.size());

        Iterator iterator = this.devices.iterator();
        do
        {
            if (!iterator.hasNext())
                return list;

            MediaDevice device = (MediaDevice)iterator.next();

            if ((typeMask & device.getType()) == 0)
                continue;

            list.add(device);
        }
        while (true);
    }

    /**
     * Because the list is sorted longest path first, the most specific root that holds the
     * canonical path (the root itself or a path below it) wins. Returns null if no root matches. An IOException from
     * canonicalizing the argument propagates to the caller.
     */
    public synchronized LocalDevice getDeviceForPath(String path)
            throws IOException
    {
        List<Pair<String, MediaDevice>> devicesByPath = getDevicesSortedByPath();
        String canonicalPath = new File(path).getCanonicalPath();
        LocalDevice localDevice = null;

        Iterator iterator = devicesByPath.iterator();

        while (iterator.hasNext())
        {
            Pair<String, MediaDevice> pair = (Pair) iterator.next();
            // Example: a root /storage/sd becomes the prefix /storage/sd/, so /storage/sdcard/x is
            // not claimed, while /storage/sd/x and /storage/sd itself are.
            String root = pair.first.endsWith(File.separator) ? pair.first : pair.first + File.separator;
            if (canonicalPath.equals(pair.first) || canonicalPath.startsWith(root))
            {
                localDevice = (LocalDevice) pair.second;
                return localDevice;
            }
        }

        return localDevice;
    }

    /**
     * Unlike removeDevice(Device), this posts no notification, and a null device leaves the list
     * untouched.
     */
    public void removeDevice(DeviceDiscoverer discoverer, MediaDevice device)
    {
        if (device != null)
        synchronized (this)
        {
            ArrayList list = new ArrayList(this.devices.size());
            Iterator iterator = this.devices.iterator();

            while (iterator.hasNext())
            {
                MediaDevice listed = (MediaDevice) iterator.next();
                if (listed != device)
                    list.add(listed);
            }

            this.devices = list;
        }
    }

    public synchronized ArrayList<MediaDevice> getConnectedDevicesByType(int typeMask)
    {
        // Like getDevicesByType, but it also requires getState2() to be 3.
        ArrayList list = new ArrayList(this.devices.size());
        Iterator iterator = this.devices.iterator();
        do
        {
            if (!iterator.hasNext())
                return list;

            MediaDevice device = (MediaDevice)iterator.next();

            if (((typeMask & device.getType()) == 0) || (device.getState2() != 3))
                continue;

            list.add(device);
        }
        while (true);
    }

    /**
     * Requires the type to equal 1 exactly, unlike the mask lookups: a device of type 3 is not
     * returned here but is returned by getDeviceByType(1).
     */
    public synchronized LocalDevice getLocalDevice()
    {
        Iterator iterator = this.devices.iterator();
        while (iterator.hasNext())
        {
            MediaDevice device = (MediaDevice)iterator.next();

            if (device.getType() == 1)
                return (LocalDevice)device;
        }

        return null;
    }

    public synchronized LocalDevice getFileDeviceById(String fsId)
    {
        // fsId is the receiver of equals, so a null fsId throws NullPointerException once a device
        // with type bit 1 or 2 is reached; other types are skipped before the cast.
        Iterator iterator = this.devices.iterator();

        while (iterator.hasNext())
        {
            MediaDevice device = (MediaDevice)iterator.next();

            if ((device.getType() & 0x3) == 0)
                continue;

            LocalDevice localDevice = (LocalDevice)device;

            if (fsId.equals(localDevice.getFsId()))
                return localDevice;
        }

        return null;
    }

    /**
     * Step order matters. shutDown is set first so onDiscoveryData rejects new data. Discovery is
     * then disabled, which closes the CloudDeviceManager if discovery was on. Both lists are
     * snapshotted and cleared under the lock. Services and devices are closed outside the lock,
     * with each failure logged and skipped. DeviceTimeKeeper is released last.
     * The Device family's services and devices (closeDeviceServices) are closed before these steps.
     */
    @Override
    public void close() {
        if (AppConfig.debugModeDev)
            AppLog.info("RP-DevicesManagement", "DM:close ++");
        closeDeviceServices();

        ArrayList discoverers = null;
        ArrayList mediaDevices = null;

        synchronized(this) {
            this.shutDown = true;
            // setDeviceDiscoveryEnabled is synchronized on this too; the lock is reentrant, so
            // calling it here does not block.
            setDeviceDiscoveryEnabled(false);

            discoverers = new ArrayList(this.discoveryServices);
            mediaDevices = new ArrayList(this.devices);

            this.discoveryServices.clear();
            this.devices.clear();
        }

        Iterator serviceIterator = discoverers.iterator();
        Iterator deviceIterator;
        MediaDevice device;

        do
        {
            if (!serviceIterator.hasNext())
            {
                deviceIterator = mediaDevices.iterator();
                do
                {
                    if (!deviceIterator.hasNext())
                    {
                        DeviceTimeKeeper.release();
                        if (AppConfig.debugModeDev)
                            AppLog.info("RP-DevicesManagement", "DM:close --");
                        return;
                    }

                    device = (MediaDevice)deviceIterator.next();
                    try
                    {
                        device.close();
                    }
                    catch (Exception e)
                    {
                        if (AppConfig.debugModeDev)
                            AppLog.debug("RP-DevicesManagement", "DM:close devices ERROR ex : " + e.getMessage());
                    }
                }
                while (true);
            }
            DeviceDiscoverer service = (DeviceDiscoverer)serviceIterator.next();
            try
            {
                // Clearing the callback before close keeps late reports from a closing service
                // away from this manager, whose lists are already empty.
                service.setCallback(null);
                service.close();
            }
            catch (Exception e)
            {
                if (AppConfig.debugModeDev)
                    AppLog.debug("RP-DevicesManagement", "DM:close discoveryServices ERROR ex : " + e.getMessage());
            }

        } while (true);
    }

    /** Closes the Device family's services and devices. */
    private void closeDeviceServices() {
        ArrayList<DeviceDiscoveryService> serviceList;
        ArrayList<Device> devices;
        // started is reset under the same lock that empties the lists, so a start() after this
        // builds the services again.
        synchronized (this) {
            serviceList = new ArrayList<DeviceDiscoveryService>(services);
            devices = new ArrayList<Device>(deviceList);
            services.clear();
            deviceList = new ArrayList<Device>();
            started = false;
        }
        // Services are closed before devices, and a failure is logged and skipped so one bad close
        // does not stop the rest.
        for (DeviceDiscoveryService service : serviceList) {
            try {
                service.close();
            } catch (Exception e) {
                Logger.d(TAG, "close service: " + e.getMessage());
            }
        }
        for (Device d : devices) {
            try {
                d.close();
            } catch (Exception e) {
                Logger.d(TAG, "close device: " + e.getMessage());
            }
        }
    }

    /** Enables one fixed Device and lists it. */
    static class DeviceEnabler extends DeviceDiscoveryService {
        /**
         * The one device this service lists, fixed at construction.
         */
        private final Device device;

        DeviceEnabler(Context context, Device device) {
            super(context);
            this.device = device;
        }

        @Override
        public void scanDevices() {
            // Each scan, including a rescan from startDiscovery(true), sets the enabled extra
            // again before listing the device.
            device.putExtra(true, "dev.prop.enabled");
            addDevice(device);
        }

        @Override
        public void close() {
            // Closing the service closes the device it owns.
            device.close();
        }
    }
}
