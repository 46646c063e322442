/*
 * Toggles the held check box when the row gets a select key, and consumes that key so no other
 * handler acts on it.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

class CheckBoxKeyListener implements View.OnKeyListener {
    CheckBoxKeyListener(SettingsFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled;
        // Action 0 is KeyEvent.ACTION_DOWN, and codes 23 and 66 are DPAD_CENTER and ENTER, so the
        // box flips once per press and not again on release.
        if (event.getAction() == 0 && (keyCode == 23 || keyCode == 66)) {
            this.checkBox.performClick();
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    final SettingsFragment fragment;
    final CheckBox checkBox;
}
