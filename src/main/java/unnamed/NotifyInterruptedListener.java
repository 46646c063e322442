/*
 * Saves the switch state under the notify_when_interrupted preference on each change and does
 * nothing else.
 */
package unnamed;

import android.widget.CompoundButton;

class NotifyInterruptedListener implements CompoundButton.OnCheckedChangeListener {
    NotifyInterruptedListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AppUtils.setBooleanPreference("notify_when_interrupted", checked);
    }

    final SettingsFragment fragment;
}
