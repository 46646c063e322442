/*
 * Runnable that opens the soft keyboard on the sign-in dialog's password field once it runs.
 */
package unnamed;

class DelayedFocusTask2 implements Runnable {
    final SignInDialog dialog;
    DelayedFocusTask2(SignInDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
        this.dialog.showKeyboard(this.dialog.passwordField, 0);
    }
}
