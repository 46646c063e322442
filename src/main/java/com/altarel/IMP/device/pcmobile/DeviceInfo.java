package com.altarel.IMP.device.pcmobile;

/**
 * The device a client's requests are for: its id, the shared secret (token) it signs with, its
 * type (8 the cloud, 4 and 16 a PC hub) and its name.
 */
public class DeviceInfo {

    private String deviceId;
    private String token;
    private int type;
    private String name;

    public DeviceInfo(String deviceId, String token, int type) {
        update(deviceId, token, type);
    }

    public synchronized void update(String deviceId, String token, int type) {
        this.deviceId = deviceId;
        this.token = token;
        this.type = type;
        this.name = deviceId;
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized int getType() {
        return type;
    }

    public synchronized String getName() {
        return name;
    }
}
