package com.altarel.IMP.device;

import android.content.Context;

/** For tests: hands a phone storage device to the manager, as the storage discovery does. */
public final class PhoneStorage extends DeviceDiscoveryService {
    public PhoneStorage(Context context) {
        super(context);
    }

    @Override
    public void scanDevices() {
    }

    public void publish(Device device) {
        addDevice(device);
    }
}
