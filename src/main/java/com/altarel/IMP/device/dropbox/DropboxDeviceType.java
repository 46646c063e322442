package com.altarel.IMP.device.dropbox;

import android.content.Context;

import com.altarel.IMP.device.DeviceHelper;

/**
 * The Dropbox device (id "DBX"): an external storage of the cloud account whose signed-in user also
 * lets the cloud account sign in through Dropbox.
 */
public abstract class DropboxDeviceType extends DeviceHelper {

    public static final String DEVICE_ID = "DBX";
    public static final int TYPE_ID = 0x20000;

    protected DropboxDeviceType(Context context, String name, int state) {
        super(context, TYPE_ID, DEVICE_ID, name, state);
    }
}
