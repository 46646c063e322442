package com.altarel.IMP.device.cloud;

import app.core.lib.session.DeviceIdentifier;

/**
 * The signed-in cloud account's view of this phone.
 */
public final class CloudAccountHelper {
    private CloudAccountHelper() {}

    /** This phone's id in the account's device list; defaultValue while no one is signed in. */
    public static String getDeviceId(String defaultValue) {
        return ExternalLinkRequest.isAuthenticated() ? DeviceIdentifier.getLocalId() : defaultValue;
    }
}
