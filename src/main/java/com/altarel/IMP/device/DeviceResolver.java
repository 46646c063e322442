package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.URL;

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

    /**
     * The URL a Verizon ("vzw") item URL is read from: the asset URL of the library item with that
     * URL, or the URL itself when the library knows no other.
     */
    public static URL resolve(URL url) {
        MediaItem item = (MediaItem) MediaLibrary.getInstance().queryAll(MediaQuery.queryByUrl(url)).getFirst();
        URL asset = item != null ? item.getAssetUrl() : null;
        return asset != null ? asset : url;
    }
}
