package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertyKey;

import java.util.HashMap;

/**
 * A device that holds cloud items for the account (an external storage such as Dropbox or the
 * Verizon cloud): the cloud device hands it the playback and content requests of the items it owns.
 */
public abstract class DeviceHelper extends Device {

    protected DeviceHelper(Context context, int type, String id, String name, int state) {
        super(context, type, id, name, state);
    }

    /** A device status code that means the device's last request failed. */
    public static boolean isFailedStatus(int statusCode) {
        return statusCode < 0 || statusCode >= 400;
    }

    public abstract boolean canResolvePlayback(MediaItem item);

    public abstract void resolvePlaybackUrl(MediaItem item, int option, boolean skipTranscode, RequestCallback callback);

    public abstract boolean canLoadContent(MediaItem item);

    public abstract void loadContent(MediaItem item, int separator, HashMap<PropertyKey, Object> options, boolean rendering,
            QueryCallback callback);
}
