/*
 * Blocks app start until the external storage read and write permissions are granted, then hands
 * the launch intent on to Home. onCreate, and every resume after a stop, posts checkPermissions.
 * That either launches Home at once or asks the system for the missing permissions, whose answer
 * arrives in onRequestPermissionsResult. A denial opens one of two dialogs held in the dialog
 * field: a retry dialog when the system says a rationale should be shown, otherwise one that sends
 * the user to the app's settings screen. Cancelling either dialog broadcasts a cancelled result
 * locally and finishes, so a listener such as SpringBoard can end too.
 */
package com.altarel.IMP.ui.application;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.ActivityLifecycle;
import com.altarel.util.PreinstallUtils;

import java.util.ArrayList;

/**
 * Validates it the app has the minimum permissions to run. If false it will show
 * a dialog to either:
 * - Allow the app to gets its permissions.
 * - Redirect to the Settings screen if user never given permissions to the app.
 * - Cancels the startup of the app if the permissions aren't satisfied.
 */
public final class MinimumPermissionsValidationActivity extends FragmentActivity {

	public static final String[] REQUIRED_PERMISSIONS = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE
	};

	/* package */ final static int REQUEST_CODE = 203;

	/**
	 * Holds the latest intent that started this activity; launchHome copies it so Home receives
	 * the same data and extras.
	 */
	private Intent launchIntent;
	/**
	 * Set in onStop so onResume rechecks only on a return from another screen, not on the first
	 * resume after onCreate, which already checked.
	 */
	private boolean wasStopped = false;
	/**
	 * This flag and permissionRequested make each event tracked at most once per activity
	 * instance.
	 */
	private boolean firstLaunchTracked = false;
	private boolean permissionRequested = false;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityLifecycle.activityCreated();
		AppConfiguration.initialize();

		EventTracker.attach(this);
		launchIntent = getIntent();

		if (PreinstallUtils.isPreinstalled(this)) {
			setContentView(R.layout.kddi_preinstall_splash_screen);
		} else {
			setContentView(R.layout.permission_activity_default_splash_screen);
		}

		if (DisplayConfiguration.getInstance().isRotationAllowed()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		super.onCreate(savedInstanceState);

		checkPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE) {
			// Only the first denied permission decides which dialog appears; the method returns
			// right after showing it.
			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

						// A false rationale answer after a fresh denial means the user chose not
						// to be asked again, so the settings screen is the only remaining path.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
							showPermissionsDialog();
						} else {
							showSettingsDialog();
						}

						return;
					}
				}

				launchHome();
			} else {
				// An empty result array is handled like a denial that can be retried.
				showPermissionsDialog();
			}
		} else {
			// A result for any other request code ends this activity.
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the newer intent so that it, not the original, is forwarded if Home is launched
		// later.
		launchIntent = intent;

		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		wasStopped = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (wasStopped) {
			wasStopped = false;

			// Check the permissions again only while no dialog is displayed.
			if (dialog == null) {
				checkPermissions();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		EventTracker.detach();
		ActivityLifecycle.activityDestroyed();

		super.onDestroy();
	}

	private void trackFirstLaunch() {
		if (!firstLaunchTracked) {
			firstLaunchTracked = true;
			EventTracker.getInstance().trackAppLaunch();
		}
	}

	private void trackPermissionRequest() {
		if (!permissionRequested) {
			permissionRequested = true;
			EventTracker.getInstance().trackPermissionRequest();
		}
	}

	private void cancelAndFinish() {
		// Sent synchronously so registered receivers handle the cancelled result before the
		// configuration is reset and this activity finishes.
		Intent intent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
		intent.putExtra("resultCode", Activity.RESULT_CANCELED);
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
		AppConfiguration.reset();
		finish();
	}

	private void checkPermissions() {
		// Posting to a Handler on the current thread's looper runs the check after the current
		// callback returns, so onCreate or the dialog click completes first.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				ArrayList<String> permissions = collectMissingPermissions();
				if (permissions.isEmpty()) {
					launchHome();
				} else {
					String[] missingPermissions = permissions.toArray(new String[permissions.size()]);
					requestPermissions(missingPermissions);
				}
			}
		});

	}

	private ArrayList<String> collectMissingPermissions() {
		ArrayList<String> missingPermissions = new ArrayList<String>();

		for (String permission : REQUIRED_PERMISSIONS) {
			if (isPermissionMissing(permission)) {
				missingPermissions.add(permission);
			}
		}

		return missingPermissions;
	}

	private boolean isPermissionMissing(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
	}

	private void showPermissionsDialog() {
		// Keeps the dialog in a field so onResume can tell one is showing; the dismiss listener
		// clears it again.
		dialog = new AlertDialog.Builder(this).setTitle(R.string.permissions_missing_title)
				.setMessage(R.string.permissions_missing)
				.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Retrying collects the missing permissions afresh, so any granted in the
						// meantime are not asked for again.
						checkPermissions();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						cancelAndFinish();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						dialog = null;
					}
				})
				.create();

		// With outside touches ignored, only the back key cancels, which ends the start through
		// cancelAndFinish.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showSettingsDialog() {
		dialog = new AlertDialog.Builder(this).setTitle(R.string.permissions_title)
				.setMessage(R.string.permissions_missing_redirect_to_settings)
				.setPositiveButton(R.string.settings_text, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							// Opens the system details screen for this package. The button click
							// dismisses the dialog, and onStop runs, so onResume checks the
							// permissions again when the user comes back.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivity(intent);
						} catch (Exception e) {
							// To protect from the case settings are not found
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						cancelAndFinish();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						dialog = null;
					}
				})
				.create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void requestPermissions(String permissions[]) {
		trackPermissionRequest();
		// The same REQUEST_CODE is checked in onRequestPermissionsResult; any other code there
		// finishes the activity.
		ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
	}

	private void launchHome() {
		trackFirstLaunch();
		// A copy of the launch intent, retargeted at Home, keeps its action, data and extras.
		Intent intent = new Intent(launchIntent);
		intent.setClass(getApplicationContext(), Home.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Finishing removes this screen, so going back from Home does not return here.
		finish();
	}
}
