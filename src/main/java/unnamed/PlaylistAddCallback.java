/*
 * Handles the one completion of adding a whole pending batch to a named collection. All pending
 * items move together, either to failed, with one exception copy each, or to succeeded. The
 * listener then gets operation code 14 with the collection name, and analytics receives the id,
 * the succeeded list and an outcome code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

class PlaylistAddCallback implements OperationCallback {
    final MediaItemManager owner;
    final List failedItems;
    final ArrayList pendingItems;
    final List errors;
    final List succeededItems;
    final OperationListener listener;
    final String groupName;
    final List skippedItems;
    final String callbackId;

    PlaylistAddCallback(MediaItemManager manager, List failed, ArrayList pending, List errs,
                        List succeeded, OperationListener listener, String name, List skipped, String id) {
        owner = manager;
        failedItems = failed;
        pendingItems = pending;
        errors = errs;
        succeededItems = succeeded;
        this.listener = listener;
        groupName = name;
        skippedItems = skipped;
        callbackId = id;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        // The outcome stays 4 unless an exception sets it to 6.
        int outcome = 4;
        if (exception != null) {
            failedItems.addAll(pendingItems);
            // One error is added per pending item, so zero pending items record no exception at
            // all.
            for (int counter = 0; counter < pendingItems.size(); counter++) {
                errors.add(exception);
            }
            outcome = 6;
        } else {
            succeededItems.addAll(pendingItems);
        }

        if (listener != null) {
            listener.onResult(owner, 14, groupName, succeededItems, skippedItems, failedItems, errors);
        }

        // Analytics runs whether or not a listener is set, and it reports the full cumulative
        // succeeded list.
        MediaAnalytics.getInstance().reportAddToCollection(callbackId, succeededItems, outcome);
    }
}
