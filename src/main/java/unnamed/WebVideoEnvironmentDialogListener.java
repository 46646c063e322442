/*
 * Switches the web video service environment from a dialog choice. It clears the device cache,
 * stores the chosen API URL, fetches details again, and shows the environment name in the tip
 * view.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

import java.util.HashMap;

class WebVideoEnvironmentDialogListener implements DialogHideListener {
    WebVideoEnvironmentDialogListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int button) {
        // Buttons are numbered from 1000, so button 1001 selects index 1 in both videoApiUrls and
        // videoEnvNames, and those arrays must line up.
        if (button >= 1000) {
            WebVideoDevice webVideoDevice = (WebVideoDevice)DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
            // The cache is cleared before the new URL is stored, so the fetch below does not reuse
            // data from the old environment.
            webVideoDevice.clearCache();
            AppUtils.setStringPreference("web_video_environment", AppConfig.videoApiUrls[button - 1000]);
            webVideoDevice.fetchDetails((HashMap)null, (DeviceErrorCallback)null);
            TextView tipView = (TextView)this.fragment.getView().findViewById(R.id.settings_web_video_environment_tip);
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(AppConfig.videoEnvNames[button - 1000]);
        }

    }

    final SettingsFragment fragment;
}
