/*
 * Records one item's removal within a batch sharing pending, succeeded, failed and error lists.
 * The item leaves pending, then goes to success or failure. The listener receives one result, with
 * operation code 11, after the last pending item completes; no analytics is sent.
 */
package unnamed;

import java.util.List;

class ItemRemoveQuietCallback implements OperationCallback {
    final MediaItemManager owner;
    final List pendingItems;
    final MediaLibraryItem item;
    final List failedItems;
    final List errors;
    final List succeededItems;
    final OperationListener listener;
    final List skippedItems;

    ItemRemoveQuietCallback(MediaItemManager manager, List pending, MediaLibraryItem libraryItem, List failed, List errs,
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
        // The removal precedes the size check, so the final completion sees an empty list.
        pendingItems.remove(item);

        if (exception != null) {
            failedItems.add(item);
            errors.add(exception);
        } else {
            succeededItems.add(item);
        }

        if (listener != null && pendingItems.size() == 0) {
            listener.onResult(MediaItemManager.instance, 11, null, succeededItems, skippedItems, failedItems, errors);
        }
    }
}
