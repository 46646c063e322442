package unnamed;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * The cloud account device as the older screens see it (side panel storage figures, cache size,
 * "get more space"): the members they use. CloudDevice is the one implementation.
 */
public abstract class CloudSession extends MediaDevice {

    protected CloudSession(Context context, int type, String id, String name, int state) {
        super(context, type, id, name, state);
    }

    public abstract long getStorageAllocated();

    public abstract long getStorageUsed();

    public abstract void clearCache();

    public abstract long getCacheSize();

    public static boolean isCloudItem(MediaItem item) {
        return CloudDevice.isCloudItem(item);
    }
}
