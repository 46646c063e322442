/*
 * Handles the library search for a copy of the item on the type-8 device. An error is reported
 * against the item's own device. A hit shares that copy through shareWithCloud, and no hit shares
 * the original item through shareRecipients.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;
import java.util.List;

class ContactsLookupListener implements QueryCallback<MediaLibraryItem> {
    final ContactsShare owner;

    final DeviceCallback listener;

    final MediaItem item;

    final HashMap params;

    ContactsLookupListener(ContactsShare owner, DeviceCallback listener, MediaItem item, HashMap params) {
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
        } else {
            if (items.size() > 0) {
                // Only the first match is used, and the cast needs the library to return items
                // that are MediaItem instances.
                MediaItem out = (MediaItem) items.get(0);
                owner.shareWithCloud(out, params, listener);
            } else {
                owner.shareRecipients(item, params, listener);
            }
        }
    }
}
