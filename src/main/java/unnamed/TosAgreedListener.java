/*
 * Reacts to the terms dialog closing: result 1 retries sign-in with the stored action and the
 * terms accepted, and any other result only hides the veil.
 */
package unnamed;

class TosAgreedListener implements DialogHideListener {
    final SignInDialog dialog;

    TosAgreedListener(SignInDialog dialog) {
        this.dialog = dialog;
    }

    public void onDialogHidden(BaseDialog dialog, int result) {
        if (result == 1)
        {
            this.dialog.performSignIn(this.dialog.authAction, true);
        }
        else
        {
            this.dialog.setVeilShown(false);
        }
    }
}
