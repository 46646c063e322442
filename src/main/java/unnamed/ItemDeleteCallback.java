/*
 * Records one item's delete within a batch whose callbacks share a pending list. Each completion
 * removes its item from that list and files it as succeeded or failed. The listener gets a single
 * result, with operation code 7, only when the pending list becomes empty.
 */
package unnamed;

import java.util.List;

class ItemDeleteCallback implements DeviceCallback {
    final MediaItemManager owner;
    final List pendingItems;
    final MediaLibraryItem item;
    final List failedItems;
    final List errors;
    final List succeededItems;
    final OperationListener listener;
    final List skippedItems;

    ItemDeleteCallback(MediaItemManager manager, List pending, MediaLibraryItem libraryItem, List failed, List errs,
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
        // The removal has to come before the size check below. List.remove drops at most one equal
        // entry, and an item that is not in the list leaves the count unchanged.
        pendingItems.remove(item);

        if (exception != null) {
            failedItems.add(item);
            errors.add(exception);
        } else {
            succeededItems.add(item);
        }

        // For example, with three pending items the first two completions only record, and the
        // third triggers the one onResult.
        if (listener != null && pendingItems.size() == 0) {
            listener.onResult(MediaItemManager.instance, 7, null, succeededItems, skippedItems, failedItems, errors);
        }
    }
}
