package com.altarel.IMP.device.cloud;

/**
 * The prefix of the settings keys kept per cloud service (product and server), so values saved
 * against one cloud environment are not read against another.
 */
public final class CloudSessionKeys {

    private CloudSessionKeys() {
    }

    public static String getKeyPrefix() {
        CloudEnvironment environment = CloudEnvironment.getInstance();
        return environment.getProductCode() + "." + environment.getEnvironment();
    }
}
