/*
 * Records one item's removal within a batch and files it as succeeded or failed. The listener is
 * told once, with operation code 1, after the shared pending list empties. Separately, every
 * completion whose item is a MediaItem sends its own unshare analytics event. That event uses
 * outcome 4 on success or 6 on error, so analytics is per item while the listener result is per
 * batch.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

class ItemRemoveCallback implements OperationCallback {
    final MediaItemManager owner;
    final List pendingItems;
    final MediaLibraryItem item;
    final List failedItems;
    final List errors;
    final List succeededItems;
    final OperationListener listener;
    final List skippedItems;

    ItemRemoveCallback(MediaItemManager manager, List pending, MediaLibraryItem libraryItem, List failed, List errs,
                       List succeeded, OperationListener listener, List skipped) {
        owner = manager;
        pendingItems = pending;
        item = libraryItem;
        failedItems = failed;
        errors = errs;
        succeededItems = succeeded;
        this.listener = listener;
        skippedItems = skipped;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        pendingItems.remove(item);

        // The outcome stays 4 unless an exception sets it to 6.
        int outcome = 4;
        if (exception != null) {
            failedItems.add(item);
            errors.add(exception);
            outcome = 6;
        } else {
            succeededItems.add(item);
        }

        if (listener != null && pendingItems.size() == 0) {
            listener.onResult(MediaItemManager.instance, 1, null, succeededItems, skippedItems, failedItems, errors);
        }

        // Groups and other non-MediaItem entries produce no analytics event.
        if (item instanceof MediaItem) {
            MediaAnalytics.getInstance().reportUnshare((MediaItem) item, outcome);
        }
    }
}
