/*
 * Only button index 1 of the confirmation alert signs out and finishes the pending step; other
 * buttons do nothing.
 */
package unnamed;

class PendingSwitchListener implements DialogHideListener {
	final AccountPendingStep step;

	PendingSwitchListener(AccountPendingStep step) {
		this.step = step;
	}

	@Override
	public void onDialogHidden(BaseDialog dialog, int buttonIndex) {
		if (buttonIndex == 1) {
			step.finish();
		}
	}
}
