package app.core.lib.session;

import com.altarel.IMP.device.DeviceManager;

/**
 * This phone's id as the cloud knows it in the account's device list: the id the cloud device
 * signs in under (both cloud layers' sign-ins send their cloud device's id).
 */
public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    public static String getLocalId() {
        return DeviceManager.getInstance().getDevice(8).getIdentifier();
    }
}
