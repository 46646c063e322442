/*
 * Runnable that hides the dialog's veil and progress indicator, sets its form state to 0, then
 * runs its dismissAction.
 */
package unnamed;

class ResetPanelTask implements Runnable {
    final CreateAccountDialog target;

    ResetPanelTask(CreateAccountDialog target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.setVeilVisible(false);
        target.setProgressVisible(false);
        target.setFormState(0);
        target.dismissAction.run();
    }
}
