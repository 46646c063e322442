/*
 * Waits for the terms dialog opened by CreateAccountDialog.submit to close: reason 1 goes on to
 * submitAccount with the stored action and first-run flag, and any other reason hides the veil so
 * the form can be used again.
 */
package unnamed;

class CreateAccountCallback implements DialogHideListener {
	final CreateAccountDialog owner;
	final String method;
	final boolean isNew;

	CreateAccountCallback(CreateAccountDialog createAccountDialog, String method, boolean isNew) {
		owner = createAccountDialog;
		this.method = method;
		this.isNew = isNew;
	}

	@Override
	public void onDialogHidden(BaseDialog dialog, int reason) {
		if (reason == 1) {
			owner.submitAccount(method, isNew);
		} else {
			owner.setVeilVisible(false);
		}
	}
}
