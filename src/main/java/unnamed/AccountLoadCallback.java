/*
 * Receives the result of the pending-account status check and passes the error, in an
 * AccountLoadErrorRunnable, to App.runOnActivity; the device argument is dropped.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

class AccountLoadCallback implements OperationCallback {
	final AccountPendingStep step;

	AccountLoadCallback(AccountPendingStep step) {
		this.step = step;
	}

	@Override
	public void onComplete(MediaDevice device, Exception e) {
		App.getInstance().runOnActivity(new AccountLoadErrorRunnable(this, e));
	}
}
