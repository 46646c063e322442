/*
 * Tracks removals in a batch that shares a pending list and an error list. Each completion drops
 * its item and keeps any exception. When the last item finishes, one result goes to the wrapped
 * device callback, using the item's own device rather than the device received. A delete analytics
 * event with outcome 6 or 4 is also sent for that final item.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

class ItemRemovalCallback implements OperationCallback {
    final MediaItemManager owner;
    final List pendingItems;
    final MediaItem item;
    final List errors;
    final DeviceCallback listener;

    ItemRemovalCallback(MediaItemManager manager, List pending, MediaItem mediaItem, List errs, DeviceCallback callback) {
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
            int outcome;

            // Only the most recently added exception is forwarded; earlier ones remain in the list
            // only.
            if (errors.size() > 0) {
                outcome = 6;
                listener.onComplete(item.getMediaDevice(), (Exception) errors.get(errors.size() - 1));
            } else {
                outcome = 4;
                listener.onComplete(item.getMediaDevice(), null);
            }

            MediaAnalytics.getInstance().reportDelete(item, outcome);
        }
    }
}
