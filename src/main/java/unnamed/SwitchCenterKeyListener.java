/*
 * Toggles the held switch when its row gets the DPAD center key, and leaves all other keys to
 * normal handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;

class SwitchCenterKeyListener implements View.OnKeyListener {
    SwitchCenterKeyListener(SettingsFragment fragment, Switch switchView) {
        this.fragment = fragment;
        this.switchView = switchView;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled;
        // Only key-down is handled, so the key-up event is not consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // performClick goes through the switch's own click path, so its change listener runs
            // just as it would for a tap.
            this.switchView.performClick();
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    final SettingsFragment fragment;
    final Switch switchView;
}
