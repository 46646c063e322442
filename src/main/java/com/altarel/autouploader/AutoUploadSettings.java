package com.altarel.autouploader;

import android.os.Bundle;

import com.altarel.IMP.configuration.AppSettings;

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

	public static void setEnabled(boolean enabled)
	{
		AppSettings.putBoolean(ENABLED_SETTING, enabled);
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
