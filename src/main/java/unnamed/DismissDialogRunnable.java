/*
 * Dismisses the CreateAccountDialog it holds; HomeOrSignInClickListener sets it as that dialog's
 * close listener, so Back and the back button run it.
 */
package unnamed;

class DismissDialogRunnable implements Runnable {
	final HomeOrSignInClickListener owner;
	final CreateAccountDialog cad;

	DismissDialogRunnable(HomeOrSignInClickListener homeOrSignInClickListener, CreateAccountDialog cad) {
		this.owner = homeOrSignInClickListener;
		this.cad = cad;
	}

	@Override
	public void run() {
		cad.dismiss();
	}
}
