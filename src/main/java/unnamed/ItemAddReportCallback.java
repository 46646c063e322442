/*
 * Records the result of one item's add: the item lands in the failed list with its exception, or
 * in the succeeded list. With no pending count, each completion sends a result to the listener,
 * with operation code 9 and the cumulative shared lists.
 */
package unnamed;

import java.util.List;

class ItemAddReportCallback implements OperationCallback {
    final MediaItemManager owner;
    final List failedItems;
    final MediaLibraryItem item;
    final List errors;
    final List succeededItems;
    final OperationListener listener;
    final List skippedItems;

    ItemAddReportCallback(MediaItemManager manager, List failed, MediaLibraryItem libraryItem, List errs, List succeeded,
                          OperationListener listener, List skipped) {
        owner = manager;
        failedItems = failed;
        item = libraryItem;
        errors = errs;
        succeededItems = succeeded;
        this.listener = listener;
        skippedItems = skipped;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        if (exception != null) {
            failedItems.add(item);
            errors.add(exception);
        } else {
            succeededItems.add(item);
        }

        if (listener != null) {
            // The static MediaItemManager.instance is passed here, not the owner field.
            listener.onResult(MediaItemManager.instance, 9, null, succeededItems, skippedItems, failedItems, errors);
        }
    }
}
