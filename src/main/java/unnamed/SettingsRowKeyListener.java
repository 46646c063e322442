/*
 * Selects a settings row from the keyboard by calling handleItemSelected with the row's
 * ItemViewHolder2 tag.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

class SettingsRowKeyListener implements View.OnKeyListener {
    SettingsRowKeyListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // This acts on key release, not on press. Center and enter are consumed on release, and
        // every other key or action returns false.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    this.fragment.handleItemSelected((ItemViewHolder2)view.getTag());
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    final SettingsFragment fragment;
}
