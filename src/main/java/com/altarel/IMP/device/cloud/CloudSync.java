package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;

/**
 * Brings the library in step with the cloud account through the cloud device's request queue.
 */
public final class CloudSync {

    private CloudSync() {
    }

    /**
     * Asks the cloud device (type 8) for a sync, or with full for a full refresh; with force the
     * media refresh also runs now instead of at its next turn. Without a cloud device nothing
     * happens.
     */
    public static void synchronize(boolean force, boolean full) {
        Device device = DeviceManager.getInstance().getDevice(8);
        if (!(device instanceof CloudDevice)) {
            return;
        }
        CloudDevice cloudDevice = (CloudDevice) device;
        if (full) {
            cloudDevice.requestFullRefresh();
        } else {
            cloudDevice.requestSync();
        }
        if (force) {
            cloudDevice.refreshMedia();
        }
    }
}
