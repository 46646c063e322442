/*
 * Stores the switch state as a boolean preference and applies the same value at once to the device
 * DeviceManager returns for type 8, which is cast to CloudDevice.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.widget.CompoundButton;

class CloudSyncMessagesListener implements CompoundButton.OnCheckedChangeListener {
    CloudSyncMessagesListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AppUtils.setBooleanPreference("Show_Cloud_Sync_Messages", checked);
        ((CloudDevice)DeviceManager.getInstance().getDeviceByType(8)).setSyncMessaging(checked);
    }

    final SettingsFragment fragment;
}
