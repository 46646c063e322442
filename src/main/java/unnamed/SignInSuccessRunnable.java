/*
 * Set as the account dialog's back action; when run it imports on the stored device through the
 * camera roll dialog, then dismisses the account dialog.
 */
package unnamed;

class SignInSuccessRunnable implements Runnable {
	final HomeOrSignInClickListener owner;
	final CreateAccountDialog dialog;

	SignInSuccessRunnable(HomeOrSignInClickListener owner, CreateAccountDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		owner.cameraRollDialog.importItem(owner.device, owner.activity);
		dialog.dismiss();
	}
}
