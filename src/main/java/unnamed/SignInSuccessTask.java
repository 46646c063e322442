/*
 * Posted after a successful sign-in; it runs the dialog's finishSignIn.
 */
package unnamed;

class SignInSuccessTask implements Runnable {
    final SignInDialog dialog;

    SignInSuccessTask(SignInDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
        this.dialog.finishSignIn();
    }
}
