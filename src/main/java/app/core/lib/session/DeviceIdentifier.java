package app.core.lib.session;

/**
 * This phone's id as the cloud knows it in the account's device list.
 */
public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    public static String getLocalId() {
        return unnamed.DeviceInfo.getDeviceId();
    }
}
