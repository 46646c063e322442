package com.altarel.IMP.device;

import android.content.Context;

/**
 * The Verizon cloud device (type 128, id "VZW"): its signed-in user lets the cloud account sign in
 * through Verizon.
 */
public abstract class DeviceResolver extends DeviceHelper {

    public static final String DEVICE_ID = "VZW";
    public static final int TYPE_ID = 128;

    protected DeviceResolver(Context context, String name, int state) {
        super(context, TYPE_ID, DEVICE_ID, name, state);
    }
}
