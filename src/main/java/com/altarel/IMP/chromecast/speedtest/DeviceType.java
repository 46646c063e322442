package com.altarel.IMP.chromecast.speedtest;

/**
 * The trailing comma after CLOUD is legal and adds no constant.
 */
public enum DeviceType {
    DEVICE,
    CLOUD,
}
