/*
 * Turns background transfers on or off in TransferManager to match the switch on each change; no
 * preference is written here.
 */
package unnamed;

import android.widget.CompoundButton;

class PlaybackCheckListener implements CompoundButton.OnCheckedChangeListener {
    PlaybackCheckListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        TransferManager.getInstance().setBackgroundTransfersEnabled(checked);
    }

    final SettingsFragment fragment;
}
