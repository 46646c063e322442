/*
 * Starts a speed test when ChromeController reports its device is ready. Otherwise it explains why
 * the test cannot run: a single-button alert in compatibility mode, or a Google Play services
 * error dialog on non-Amazon standard builds.
 */
package unnamed;

import android.view.View;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

class SpeedTestClickListener implements View.OnClickListener {
    SpeedTestClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The checks run in order, so a ready device starts the test even when compatibility mode
        // is on.
        if (ChromeController.getInstance().isDeviceReady()) {
            (new SpeedTestController()).start();
        } else if (AppConfig.isChromecastCompatible()) {
            // This branch only shows an alert, and its null listener means dismissing it does
            // nothing.
            AlertDialogFragment.showSingleButton(App.getInstance().getResources().getString(R.string.compatibility_mode_title), App.getInstance().getResources().getString(R.string.speed_test_unavailable_compatibility), App.getInstance().getResources().getString(R.string.ok), null);
        } else if (AppConfig.isNonAmazonStandard()) {
            // When none of the three conditions holds, the click does nothing.
            GooglePlayServicesUtil.getErrorDialog(2, App.getInstance().getActivity(), 0).show();
        }

    }

    final SettingsFragment fragment;
}
