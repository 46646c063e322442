/*
 * Handles the library search run by lookupAndShare. An error is reported against the item's own
 * device. Otherwise the share always continues through shareWithCloud, using the first match when
 * there is one and the original item when there is none.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;
import java.util.List;

class FacebookLookupListener implements QueryCallback<MediaLibraryItem> {
    final FacebookShare owner;

    final DeviceCallback listener;

    final MediaItem item;

    final HashMap params;

    FacebookLookupListener(FacebookShare owner, DeviceCallback listener, MediaItem item, HashMap params) {
        this.owner = owner;
        this.listener = listener;
        this.item = item;
        this.params = params;
    }

    @Override
    public void onQueryComplete(MediaLibrary library, List<MediaLibraryItem> items, Exception detail) {
        if (detail != null) {
            AppLog.error("RP-Share", "" + detail.getMessage());

            if (listener != null) {
                owner.notifyFailure(DeviceManager.getInstance().getDeviceById(item.getDeviceId()), detail, listener);
            }
        } else if (items.size() > 0) {
            // The cast needs the library to return items that are MediaItem instances.
            MediaItem out = (MediaItem) items.get(0);
            owner.shareWithCloud(out, params, listener);
        } else {
            owner.shareWithCloud(item, params, listener);
        }
    }
}
