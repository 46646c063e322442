/*
 * Passes a click on the row view to the check box it holds, so the box toggles through its own
 * click handling.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxClickListener implements View.OnClickListener {
    CheckBoxClickListener(SettingsFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        this.checkBox.performClick();
    }

    final SettingsFragment fragment;
    final CheckBox checkBox;
}
