package com.altarel.IMP.device;

import android.content.Context;

import java.io.Closeable;

/**
 * A source of devices for DeviceManager. scanDevices runs when the manager starts; found devices
 * are handed to the manager with addDevice.
 */
public abstract class DeviceDiscoveryService implements Closeable {
    private final Context context;

    public DeviceDiscoveryService(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    public abstract void scanDevices();

    protected void addDevice(Device device) {
        DeviceManager.getInstance().addDevice(this, device);
    }

    @Override
    public void close() {}
}
