package com.altarel.autouploader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.ui.application.App;

/**
 * The auto-upload switch kept in the app's settings, and the reading of an UploadSettings bundle
 * (the keys the service saves with its start intent).
 */
public class AutoUploadSettings
{
	public static final String ENABLED_SETTING = "auto_backup.enabled";

	public static boolean isEnabled()
	{
		return AppSettings.getBoolean(ENABLED_SETTING, false);
	}

	/** Switching auto-upload on starts the service for the signed-in cloud account. */
	public static void setEnabled(boolean enabled)
	{
		AppSettings.putBoolean(ENABLED_SETTING, enabled);
		Device cloud = DeviceManager.getInstance().getDevice(8);
		if (enabled && cloud != null)
		{
			startService(App.getInstance(), cloud.getUser());
		}
	}

	/**
	 * Starts the auto-upload service with the account it backs up to (token, user, server) when
	 * auto-upload is on and the account is signed in: photos and videos, over Wi-Fi only. The
	 * service keeps this intent for its restarts (boot).
	 */
	public static void startService(Context context, User user)
	{
		if (!isEnabled() || user == null || user.getAccessToken() == null)
		{
			return;
		}
		context.startService(new Intent(context, AutoUploadService.class)
				.putExtra("Token", user.getAccessToken())
				.putExtra("User", user.getMobileNumber()) // the name signed in with (the cloud id is the account's id)
				.putExtra("Id", user.getUserId())
				.putExtra("Server", CloudEnvironment.getInstance().getServerUrl())
				.putExtra("PhotoSettings", new UploadSettings(2, true, 1, 0).toBundle())
				.putExtra("VideoSettings", new UploadSettings(1, true, 1, 0).toBundle()));
	}

	/** Null when there is no bundle or its kind of media is switched off. */
	public static UploadSettings fromBundle(Bundle bundle)
	{
		if (bundle == null || !bundle.getBoolean("Enabled"))
		{
			return null;
		}
		return new UploadSettings(bundle.getInt("Type"), true, bundle.getInt("NetworkSetting"), bundle.getInt("VideoPowerSetting"));
	}
}
