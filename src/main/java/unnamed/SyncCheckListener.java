/*
 * Turns network sharing on or off on the MediaServer instance to match the switch on each change.
 */
package unnamed;

import android.widget.CompoundButton;

class SyncCheckListener implements CompoundButton.OnCheckedChangeListener {
    SyncCheckListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MediaServer.obtainInstance().setNetworkSharingEnabled(checked);
    }

    final SettingsFragment fragment;
}
