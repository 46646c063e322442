// Stand-in for Google Play services' com.google.android.gms.cast.CastDevice: a receiver's id, name
// and address, as a media route carries it in its extras.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class CastDevice {
    static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";
    static final String EXTRA_ADDRESS = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ADDRESS";

    private final String deviceId;
    private final String friendlyName;
    private final InetAddress ipAddress;

    CastDevice(String deviceId, String friendlyName, InetAddress ipAddress) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
    }

    /** The device a route's extras describe, or null when they describe none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        InetAddress address = null;
        String host = extras.getString(EXTRA_ADDRESS);
        if (host != null) {
            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                address = null;
            }
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME), address);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }
}
