package com.altarel.autouploader;

import android.os.Bundle;

/**
 * The auto-upload settings of one kind of media: type 1 videos or 2 photos, whether it is on, the
 * networks it may use (1 Wi-Fi only, 2 Wi-Fi or mobile) and when videos may go (powerSetting 1:
 * only while charging).
 */
public class UploadSettings
{
	public int type;
	public boolean enabled;
	public int networkSetting;
	public int powerSetting;

	public UploadSettings(int type, boolean enabled, int networkSetting, int powerSetting)
	{
		this.type = type;
		this.enabled = enabled;
		this.networkSetting = networkSetting;
		this.powerSetting = powerSetting;
	}

	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putInt("Type", type);
		bundle.putBoolean("Enabled", enabled);
		bundle.putInt("NetworkSetting", networkSetting);
		bundle.putInt("VideoPowerSetting", powerSetting);
		return bundle;
	}
}
