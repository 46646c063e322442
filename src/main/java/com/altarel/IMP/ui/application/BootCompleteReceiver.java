package com.altarel.IMP.ui.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.altarel.IMP.curation.BackgroundCurationAlarmReceiver;
import com.altarel.IMP.pushNotifications.VerizonPromotionExpirationNotification;
import com.altarel.IMP.realtimes.notifications.RTNotificationService;
import com.altarel.autouploader.AutoUploadService;
import com.altarel.autouploader.AutoUploadSettings;
import com.altarel.util.Logger;

/**
 * This listens for any device reboot event. Start the uploader if enabled and
 * active in the bootup.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

	private static final String TAG = "RP-AutoUpload";
	private static final String RTTAG = "RP-RTNotifications";

	@Override
	public void onReceive(Context context, Intent intent) {

		// From API 26, starting a background service from a broadcast receiver throws
		// IllegalStateException, so these starts are limited to older releases.
		if (AutoUploadSettings.isEnabled() && Build.VERSION.SDK_INT < 26) {
			try {
				Intent autoUploadIntent = new Intent(context, AutoUploadService.class);
				// Lets the service tell a boot start apart from other starts.
				autoUploadIntent.putExtra("device_boot", true);
				context.startService(autoUploadIntent);
			} catch (IllegalStateException e) {
				Logger.error(TAG, "Error starting backup service!");
			}
		}

		if (Build.VERSION.SDK_INT < 26) {
			try {
				Intent rtNotificationIntent = new Intent(context, RTNotificationService.class);
				rtNotificationIntent.putExtra("device_boot", true);
				context.startService(rtNotificationIntent);
			} catch (RuntimeException e) {
				Logger.error(RTTAG, "Error starting notification service!" + e);
			}
		}

		// Alarms do not survive a reboot: the nightly curation is armed again.
		new BackgroundCurationAlarmReceiver().scheduleAlarm(context);

		// Schedule promotion expiration notifications, if applicable
		if (VerizonPromotionExpirationNotification.isScheduled()) {
			// Alarms do not survive a reboot, so pending expiration alarms are set again here.
			VerizonPromotionExpirationNotification.scheduleExpirationAlarms(context);
		}
	}

}
