/*
 * Starts a history reset when the dialog closes with button 1; other buttons do nothing.
 */
package unnamed;

class ResetHistoryListener implements DialogHideListener {
    final SettingsFragment controller;

    ResetHistoryListener(SettingsFragment controller) {
        this.controller = controller;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int buttonClicked) {
        if (1 == buttonClicked) {
            CloudHistory.resetHistory(new ResetHistoryCallback(this));
        }
    }
}
