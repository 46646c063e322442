/*
 * Saves the switch state under the quickshare_enabled preference on each change and does nothing
 * else.
 */
package unnamed;

import android.widget.CompoundButton;

class QuickShareCheckListener implements CompoundButton.OnCheckedChangeListener {
    QuickShareCheckListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AppUtils.setBooleanPreference("quickshare_enabled", checked);
    }

    final SettingsFragment fragment;
}
