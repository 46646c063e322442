/*
 * Ignores every check change, so toggling the attached button changes nothing beyond the button
 * itself.
 */
package unnamed;

import android.widget.CompoundButton;

class EmptyCheckListener implements CompoundButton.OnCheckedChangeListener {
    EmptyCheckListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
    }

    final SettingsFragment fragment;
}
