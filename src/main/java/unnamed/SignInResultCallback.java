package unnamed;

/**
 * Routes both outcomes to onSignInFinished(). A null error means success.
 */
class SignInResultCallback implements DeviceErrorCallback {
    final SignInDialog dialog;
    final String action;
    final boolean firstRun;

    SignInResultCallback(SignInDialog dialog, String string, boolean flag) {
        this.dialog = dialog;
        this.action = string;
        this.firstRun = flag;
    }

    public void onError(MediaDevice request, Exception error) {
        this.dialog.onSignInFinished(request, error, this.action, this.firstRun);
    }
}
