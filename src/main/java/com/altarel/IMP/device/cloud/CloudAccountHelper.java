package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;

/**
 * Reads the signed-in cloud account.
 */
public final class CloudAccountHelper {

    private CloudAccountHelper() {
    }

    /** The cloud id of the signed-in user, or fallback when no one is signed in. */
    public static String getDeviceId(String fallback) {
        DeviceManager manager = DeviceManager.getInstance();
        Device cloud = manager != null ? manager.getDeviceByType(8) : null;
        User user = cloud != null ? cloud.getUser() : null;
        String id = user != null ? user.getCloudId() : null;
        return id != null && id.length() > 0 ? id : fallback;
    }
}
