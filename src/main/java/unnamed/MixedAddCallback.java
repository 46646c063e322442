/*
 * Records one item's completion within a batch. The item is removed from the shared pending list
 * and filed as succeeded or failed. The listener gets one result, with operation code 6, once
 * pending is empty. In addition, when the item is a MediaItemGroup and mode is 2, a delete
 * analytics event is sent for every member of the group, using this completion's outcome.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.Iterator;
import java.util.List;

class MixedAddCallback implements OperationCallback {
    final MediaItemManager owner;
    final List pendingItems;
    final MediaLibraryItem item;
    final List failedItems;
    final List errors;
    final List succeededItems;
    final OperationListener listener;
    final List skippedItems;
    /**
     * This is unboxed below whenever the item is a group, so it must be non-null in that case.
     */
    final Integer mode;

    MixedAddCallback(MediaItemManager manager, List pending, MediaLibraryItem libraryItem, List failed, List errs,
                     List succeeded, OperationListener listener, List skipped, Integer mode) {
        owner = manager;
        pendingItems = pending;
        item = libraryItem;
        failedItems = failed;
        errors = errs;
        succeededItems = succeeded;
        this.listener = listener;
        skippedItems = skipped;
        this.mode = mode;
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
            listener.onResult(MediaItemManager.instance, 6, null, succeededItems, skippedItems, failedItems, errors);
        }

        // The instanceof test comes first, so mode is read only for groups; for other items a null
        // mode is never unboxed.
        if ((item instanceof MediaItemGroup) && mode.intValue() == 2) {
            List markedForDeletion = ((MediaItemGroup) item).getItems();
            Iterator iterator = markedForDeletion.iterator();

            // Each member produces its own event with the same outcome; for example, a
            // three-member group that fails yields three reportDelete calls, each with outcome 6.
            while (iterator.hasNext()) {
                MediaItem mediaItem = (MediaItem) iterator.next();
                MediaAnalytics.getInstance().reportDelete(mediaItem, outcome);
            }
        }
    }
}
