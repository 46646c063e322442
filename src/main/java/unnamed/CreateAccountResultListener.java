/*
 * Handles the Facebook conflict alert. The veil always hides; result 1 runs the step's onSuccess,
 * and any other result hides the progress view.
 */
package unnamed;

class CreateAccountResultListener implements DialogHideListener {
    final CreateAccountStep step;

    CreateAccountResultListener(CreateAccountStep step) {
        this.step = step;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int result) {
        step.setVeilVisible(false);
        if (result == 1) {
            step.onSuccess.run();
        } else {
            step.setProgressVisible(false);
        }
    }
}
