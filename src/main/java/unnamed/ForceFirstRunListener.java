/*
 * Stores the force-first-run switch. When the switch is turned on after first run has finished, it
 * also resets first run and the cloud device's state and auth.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.widget.CompoundButton;

class ForceFirstRunListener implements CompoundButton.OnCheckedChangeListener {
    ForceFirstRunListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AppUtils.setBooleanPreference("force_first_run", checked);
        // Turning the switch off only updates the preference and undoes nothing.
        if (checked && FirstRunController.isFirstRunDone()) {
            FirstRunController.resetFirstRun();
            CloudDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().getDeviceByType(8);
            cloudDevice.refreshState();
            cloudDevice.resetAuth();
        }

    }

    final SettingsFragment fragment;
}
