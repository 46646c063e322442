/*
 * Finishes the pending-account status check for AccountPendingStep. The account side is always
 * marked ready. An error other than message type 202 also shows an account-unavailable alert.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;
import com.altarel.RealPlayerCloud.R;

class AccountLoadErrorRunnable implements Runnable {
    final AccountLoadCallback callback;
    final Exception exception;

    AccountLoadErrorRunnable(AccountLoadCallback callback, Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        boolean accessDenied = exception instanceof DeviceException && (((DeviceException) exception).getMessageType() == 202);
        callback.step.accountReady = true;
        callback.step.maybeProceed();
        if (exception != null && !accessDenied) {
            // If the step has not yet proceeded, onAccountReady sets the server side too, so an
            // error proceeds at once instead of waiting for the timer.
            if (!callback.step.tookTooLong) {
                callback.step.onAccountReady();
            }
            AlertDialogFragment.show(R.string.cv_co_noconnection_title_short, R.string.fr_account_status_unavailable, R.string.ok, null);
        }
    }
}
