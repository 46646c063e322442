/*
 * Tracks one item's delete among a batch that shares pending, failed, succeeded and error lists.
 * Each completion takes its item out of pending and files it under success or failure. Once
 * pending is empty, the listener is told a single time, with operation code 8.
 */
package unnamed;

import java.util.List;

class ItemDeleteReportCallback implements OperationCallback {
    final MediaItemManager owner;
    final List pendingItems;
    final MediaLibraryItem item;
    final List failedItems;
    final List errors;
    final List succeededItems;
    final OperationListener listener;
    final List skippedItems;

    ItemDeleteReportCallback(MediaItemManager manager, List pending, MediaLibraryItem libraryItem, List failed, List errs,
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
        // This must run before the emptiness check; an item that is absent from pending leaves the
        // count as it was.
        pendingItems.remove(item);

        if (exception != null) {
            failedItems.add(item);
            errors.add(exception);
        } else {
            succeededItems.add(item);
        }

        // Earlier completions in the batch only record; the last one reports everything gathered.
        if (listener != null && pendingItems.size() == 0) {
            listener.onResult(MediaItemManager.instance, 8, null, succeededItems, skippedItems, failedItems, errors);
        }
    }
}
