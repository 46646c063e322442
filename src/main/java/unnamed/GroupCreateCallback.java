/*
 * Handles the one completion of a group-creation request. On failure every pending item goes to
 * the failed list, with one copy of the exception for each. On success a new group titled with the
 * given name is recorded, followed by the pending items. The lists are shared with the caller and
 * changed in place; the listener then gets one result with operation code 13, and analytics
 * receives the id, the added list and an outcome code.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.ArrayList;
import java.util.List;

class GroupCreateCallback implements OperationCallback {
    final MediaItemManager owner;
    final List failedItems;
    final ArrayList pendingItems;
    final List errors;
    final String groupName;
    final List addedItems;
    final OperationListener listener;
    final List skippedItems;
    final String callbackId;

    GroupCreateCallback(MediaItemManager manager, List failed, ArrayList pending, List errs, String name, List added, OperationListener listener, List skipped, String id) {
        owner = manager;
        failedItems = failed;
        pendingItems = pending;
        errors = errs;
        groupName = name;
        addedItems = added;
        this.listener = listener;
        skippedItems = skipped;
        callbackId = id;
    }

    @Override
    public void onComplete(MediaDevice device, Exception exception) {
        // The outcome stays 4 unless the exception branch below sets it to 6.
        int outcome = 4;
        if (exception != null) {
            failedItems.addAll(pendingItems);
            // Adding one error per pending item keeps errors in step with the failed entries added
            // above; for example, three pending items yield three copies of the same exception.
            for (int counter = 0; counter < pendingItems.size(); counter++) {
                errors.add(exception);
            }

            // With zero pending items the loop adds nothing, so if errors started empty the
            // exception is still recorded once for the listener.
            if (errors.size() == 0) {
                errors.add(exception);
            }

            outcome = 6;
        } else {
            // The group is added before the pending items, so it is the first new entry in
            // addedItems.
            MediaItemGroup group = new MediaItemGroup();
            group.setTitle(groupName);
            addedItems.add(group);
            addedItems.addAll(pendingItems);
        }

        if (listener != null) {
            listener.onResult(owner, 13, null, addedItems, skippedItems, failedItems, errors);
        }

        // Analytics is reported even when no listener is set.
        MediaAnalytics.getInstance().reportCreateCollection(callbackId, addedItems, outcome);
    }
}
