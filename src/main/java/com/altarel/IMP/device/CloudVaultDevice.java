package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * The Facebook device (type 512): its signed-in user lets the cloud account sign in through
 * Facebook, and its videos can be copied to the cloud.
 */
public abstract class CloudVaultDevice extends Device {

    public static final int TYPE_ID = 512;

    protected CloudVaultDevice(Context context, String id, String name, int state) {
        super(context, TYPE_ID, id, name, state);
    }

    /** The account is reachable from the app once its user has signed in. */
    public boolean isRemoteAccessEnabled() {
        return getUser() != null;
    }

    /** Facebook items the cloud can take over: videos. */
    public static boolean isSupported(MediaItem item) {
        return item != null && item.isVideo();
    }
}
