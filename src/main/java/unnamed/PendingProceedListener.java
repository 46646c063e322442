/*
 * Proceed on the account-pending screen asks the user to confirm before switching to another
 * account.
 */
package unnamed;

import android.view.View;

class PendingProceedListener implements View.OnClickListener {
	final AccountPendingStep step;

	PendingProceedListener(AccountPendingStep step) {
		this.step = step;
	}

	@Override
	public void onClick(View v) {
		step.confirmSwitchAccount();
	}
}
