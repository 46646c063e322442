/*
 * Dialog hide listener for the cancel-only send error dialog: which value 1 unindexes every given
 * transfer, and any other value does nothing.
 */
package unnamed;

import java.util.List;

class SendCancelListener implements DialogHideListener {

    final TransferNotifier owner;
    final List items;

    SendCancelListener(TransferNotifier owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int which) {
        if (which == 1) {

            for (TransferTask transfer : (List<TransferTask>)items) {
                TransferManager.getInstance().unindexTransfer(transfer);
            }
        }
    }
}
