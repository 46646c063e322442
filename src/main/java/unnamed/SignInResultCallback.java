/*
 * Carries the action and first-run flag of one sign-in attempt into the device callback, and
 * forwards the outcome (a null error meaning success) to SignInDialog.onSignInFinished.
 */
package unnamed;

class SignInResultCallback implements DeviceErrorCallback {
    final SignInDialog dialog;
    final String action;
    final boolean firstRun;

    SignInResultCallback(SignInDialog dialog, String action, boolean firstRun) {
        this.dialog = dialog;
        this.action = action;
        this.firstRun = firstRun;
    }

    public void onError(MediaDevice request, Exception error) {
        this.dialog.onSignInFinished(request, error, this.action, this.firstRun);
    }
}
