/*
 * Toggles the held switch when its row gets the DPAD center key; enter and all other keys are left
 * to normal handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;

class SwitchPadKeyListener implements View.OnKeyListener {
    SwitchPadKeyListener(SettingsFragment fragment, Switch switchView) {
        this.fragment = fragment;
        this.switchView = switchView;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled;
        // Only key-down is handled, so the matching key-up passes through unconsumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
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
