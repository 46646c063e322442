/*
 * Ignores every check change, so toggling the attached button changes nothing beyond the button
 * itself.
 */
package unnamed;

import android.widget.CompoundButton;

class NoOpCheckListener implements CompoundButton.OnCheckedChangeListener {
    NoOpCheckListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
    }

    final SettingsFragment fragment;
}
