package unnamed;

class SignInSuccessRunnable implements Runnable {
	final HomeOrSignInClickListener owner;
	final CreateAccountDialog cad;

	SignInSuccessRunnable(HomeOrSignInClickListener homeOrSignInClickListener, CreateAccountDialog cad) {
		this.owner = homeOrSignInClickListener;
		this.cad = cad;
	}

	@Override
	public void run() {
		// This is the back action of the create-account dialog. It runs the import on the owner's
		// device, then closes that dialog.
		owner.cameraRollDialog.importItem(owner.device, owner.activity);
		cad.dismiss();
	}
}
