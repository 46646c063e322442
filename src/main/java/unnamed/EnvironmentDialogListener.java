/*
 * Sets the log level for the row's detailText key from a dialog choice, then shows that level's
 * name in the row.
 */
package unnamed;

class EnvironmentDialogListener implements DialogHideListener {
    EnvironmentDialogListener(SettingsFragment fragment, ItemViewHolder2 row) {
        this.fragment = fragment;
        this.row = row;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int button) {
        if (button != 0) {
            // Buttons start at 1000 and levels at 2, so button 1000 sets level 2 and button 1003
            // sets level 5; button 0 changes nothing.
            AppLog.setLevel(this.row.detailText, button - 1000 + 2);
            this.row.detailView.setText(AppLog.getLevelName(this.row.detailText));
        }

    }

    final SettingsFragment fragment;
    final ItemViewHolder2 row;
}
