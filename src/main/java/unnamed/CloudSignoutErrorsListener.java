/*
 * Stores the switch state as a boolean preference and applies the same value at once to the device
 * DeviceManager returns for type 8, which is cast to CloudDevice.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.widget.CompoundButton;

class CloudSignoutErrorsListener implements CompoundButton.OnCheckedChangeListener {
    CloudSignoutErrorsListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AppUtils.setBooleanPreference("Show_Cloud_Signout_Errors", checked);
        ((CloudDevice)DeviceManager.getInstance().getDeviceByType(8)).setErrorReporting(checked);
    }

    final SettingsFragment fragment;
}
