/*
 * Saves the environment picked in the dialog and, if first run was done, disconnects the cloud
 * device and clears its auth, optionally resetting first run; the tip text then shows the stored
 * environment value.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

/**
 * Sets the selected environment 
 *
 */
final class EnvironmentSelectionListener implements DialogHideListener {

	final Boolean reloadCloud;
	final View parentView;

	EnvironmentSelectionListener(Boolean reloadCloud, View parentView) {

		this.reloadCloud = reloadCloud;
		this.parentView = parentView;
	}

	@Override
	public void onDialogHidden(BaseDialog dialog, int optionId) {

		// Ids under 1000 are ignored; 1001 selects environment value index 1.
		if (optionId >= 1000) {
			optionId -= 1000;

			AppUtils.setStringPreference("environment", CloudEnvironmentSelector.environmentValues[optionId]);

			if (reloadCloud) {

				CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);
				cloudDevice.disconnect();
				cloudDevice.resetAuth();

				// First run is reset only when the "force_first_run" preference is true.
				if (AppUtils.getBooleanPreference("force_first_run", false)) {
					FirstRunController.resetFirstRun();
				}
			}

			if (parentView != null) {
				TextView textView = (TextView) parentView.findViewById(R.id.settings_cloud_environment_tip);
				textView.setVisibility(View.VISIBLE);
				textView.setText(CloudEnvironmentSelector.environmentValues[optionId]);
			}
		}
	}
}
