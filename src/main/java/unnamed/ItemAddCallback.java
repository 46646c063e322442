/*
 * Records the result of adding one item: the item goes to the failed list with its exception, or
 * to the succeeded list. Nothing counts pending work, so the listener hears after every single
 * completion, with operation code 5 and the shared, cumulative lists.
 */
package unnamed;

import java.util.List;

class ItemAddCallback implements DeviceCallback {
    final MediaItemManager owner;
    final List failedItems;
    final MediaLibraryItem item;
    final List errors;
    final List succeededItems;
    final OperationListener listener;
    final List skippedItems;

    ItemAddCallback(MediaItemManager manager, List failed, MediaLibraryItem libraryItem, List errs, List succeeded,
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
            listener.onResult(MediaItemManager.instance, 5, null, succeededItems, skippedItems, failedItems, errors);
        }
    }
}
