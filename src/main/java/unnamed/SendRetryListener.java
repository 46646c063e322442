/*
 * Handles the retry-or-cancel dialog shown for failed sends. Which value 1 requeues and re-tracks
 * the failed transfers, which value 0 only unindexes them, and other values do nothing.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

class SendRetryListener implements DialogHideListener {

    final TransferNotifier owner;
    final List items;
    final HashMap record;
    final List records;

    SendRetryListener(TransferNotifier owner, List items, HashMap record, List records) {
        this.owner = owner;
        this.items = items;
        this.record = record;
        this.records = records;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        if (which == 1) {
            List<TransferTask> failedItems = items;
            for (TransferTask transfer : failedItems) {
                transfer.requeueImmediately();
                TransferManager.getInstance().unindexTransfer(transfer);
            }
            // Resetting the failed entries and re-adding the record lets the notifier report the
            // retried batch again.
            owner.retryFailed(record);
            records.add(record);
        } else if (which == 0) {

            for (TransferTask transfer : (List<TransferTask>)items) {
                TransferManager.getInstance().unindexTransfer(transfer);
            }
        }
    }
}
