/*
 * Asks for a restart each time the user flips the compatibility switch. It shows a confirm dialog
 * with the requested state, and that dialog's listener either saves the state and exits or flips
 * the switch back.
 */
package unnamed;

import android.content.res.Resources;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

class ChromecastCompatibilityListener implements CompoundButton.OnCheckedChangeListener {
    ChromecastCompatibilityListener(SettingsFragment fragment, Switch switchView) {
        this.fragment = fragment;
        this.switchView = switchView;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // pendingRefresh is set just before the switch is reverted in code. Clearing it here
        // swallows that one callback, so the revert does not open the dialog again.
        if (this.fragment.pendingRefresh) {
            this.fragment.pendingRefresh = false;
        } else {
            Resources resources = App.getInstance().getResources();
            // The message shows the localized on or off word for the state the user asked for.
            String stateText = checked ? resources.getString(R.string.string_on) : resources.getString(R.string.string_off);
            AlertDialogFragment.show(R.string.restart_required_title, String.format(resources.getString(R.string.chromecast_restart_required_message), stateText), R.string.exit, R.string.cancel, new ChromecastRestartDialogListener(this, checked));
        }

    }

    final SettingsFragment fragment;
    final Switch switchView;
}
