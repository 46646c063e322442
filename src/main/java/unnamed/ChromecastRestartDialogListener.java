/*
 * Acts on the restart dialog for the compatibility switch, holding the state that was requested.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

class ChromecastRestartDialogListener implements DialogHideListener {
    ChromecastRestartDialogListener(ChromecastCompatibilityListener owner, boolean checked) {
        this.owner = owner;
        this.checked = checked;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int button) {
        // Button 1 saves the requested state and finishes the activity, button 0 restores the
        // switch, and any other button does nothing.
        if (button == 1) {
            AppUtils.setBooleanPreference("chromecast_compatibility", this.checked);
            App.getInstance().getActivity().finish();
        } else if (button == 0) {
            // This must come before setChecked, which calls the change listener at once; the flag
            // makes that listener skip its dialog.
            this.owner.fragment.pendingRefresh = true;
            this.owner.switchView.setChecked(!this.checked);
        }

    }

    final ChromecastCompatibilityListener owner;
    final boolean checked;
}
