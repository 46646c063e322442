/*
 * Toggles the held switch when its row gets the DPAD center key or the enter key.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;

class SwitchEnterKeyListener implements View.OnKeyListener {
    SwitchEnterKeyListener(SettingsFragment fragment, Switch switchView) {
        this.fragment = fragment;
        this.switchView = switchView;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled;
        // Only key-down is handled, so each press toggles once. The key is consumed only when it
        // toggles, and everything else returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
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
