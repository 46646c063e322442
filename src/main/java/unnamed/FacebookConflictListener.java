/*
 * Reacts to the account-conflict alert closing. It always hides the sign-in veil. Only on result 1
 * does it either retry sign-in through Facebook, or prefill the email and move on to the password
 * field.
 */
package unnamed;

class FacebookConflictListener implements DialogHideListener {
    final SignInDialog dialog;
    final String email;

    FacebookConflictListener(SignInDialog dialog, String string) {
        this.dialog = dialog;
        this.email = string;
    }

    public void onDialogHidden(BaseDialog dialog, int result) {
        this.dialog.setVeilShown(false);
        if (result == 1)
        {
            if (this.dialog.authAction == "dev.co.login")
            {
                // The failed attempt was an email login, so confirming switches to Facebook
                // sign-in with the terms marked as accepted.
                this.dialog.performSignIn("dev.co.login.via.fb", true);
            }
            else
            {
                // The conflict came from a Facebook sign-in, so the user name passed in is put
                // back as the email and only the password is left to type.
                this.dialog.emailField.setText(this.email);
                this.dialog.passwordField.requestFocus();
                this.dialog.showKeyboard(this.dialog.passwordField, 0);
            }
        }
    }
}
