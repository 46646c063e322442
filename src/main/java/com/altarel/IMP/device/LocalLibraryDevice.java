package com.altarel.IMP.device;

import android.content.Context;

/**
 * The Google account device (type 65536): its signed-in user lets the cloud account sign in
 * through Google.
 */
public abstract class LocalLibraryDevice extends Device {

    public static final int TYPE_ID = 65536;

    protected LocalLibraryDevice(Context context, String id, String name, int state) {
        super(context, TYPE_ID, id, name, state);
    }
}
