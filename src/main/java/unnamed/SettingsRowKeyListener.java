package unnamed;

import android.view.KeyEvent;
import android.view.View;

class SettingsRowKeyListener implements View.OnKeyListener {
    SettingsRowKeyListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Acts on ACTION_UP (1) of DPAD_CENTER (23) or ENTER (66). Key-down events return false
        // and pass through.
        if (event.getAction() == 1) {
            switch(keyCode) {
                case 23:
                case 66:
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
