/*
 * Collects removal completions for a batch that shares a pending list and an error list. When the
 * pending list empties, one result goes to the wrapped device callback, with the device taken from
 * the item. That result carries the last recorded exception, or null if none occurred.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

class ItemRemovalReportCallback implements OperationCallback {
    final MediaItemManager owner;
    final List pendingItems;
    final MediaItem item;
    final List errors;
    final DeviceCallback listener;

    ItemRemovalReportCallback(MediaItemManager manager, List pending, MediaItem mediaItem, List errs, DeviceCallback callback) {
        owner = manager;
        pendingItems = pending;
        item = mediaItem;
        errors = errs;
        listener = callback;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        pendingItems.remove(item);

        if (exception != null) {
            errors.add(exception);
        }

        if (pendingItems.size() == 0) {
            if (errors.size() > 0) {
                // Only the latest error is forwarded, even if several items failed.
                listener.onComplete(item.getMediaDevice(), (Exception) errors.get(errors.size() - 1));
            } else {
                listener.onComplete(item.getMediaDevice(), null);
            }
        }
    }
}
