package com.altarel.IMP.data;

import com.altarel.IMP.device.pcmobile.DeviceInfo;

/**
 * The device a URL request is for, as the playback code hands it over: its id, token and type.
 */
public class DeviceData extends DeviceInfo {

    public DeviceData(String deviceId, String token, int type) {
        super(deviceId, token, type);
    }
}
