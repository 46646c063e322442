package com.altarel.util;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.altarel.IMP.configuration.AppSettings;

/**
 * Build-wide switches of the app, and the facts about the build and device that decide them.
 */
public final class FeatureFlags {

	/** Chromecast device discovery, picker button and remote playback. */
	public static boolean chromecastEnabled = true;

	/** Casting of the current item to a connected receiver. */
	public static boolean castingEnabled = true;

	/** Production build: picks the first (production) analytics endpoint and token. */
	public static boolean isProduction = true;

	/**
	 * Analytics endpoints and tokens; a non-empty setting ("mixpanel", "mixpanel_token") replaces
	 * them. Analytics only ever go to this machine.
	 */
	public static final String[] PROD_MIXPANEL_URLS = { "http://127.0.0.1/track" };
	public static final String[] DEV_MIXPANEL_URLS = { "http://127.0.0.1/track" };
	public static final String[] PROD_MIXPANEL_TOKENS = { "local" };
	public static final String[] DEV_MIXPANEL_TOKENS = { "local" };

	private static final String DEFAULT_VERSION_NAME = "1.0";

	private FeatureFlags() {
	}

	/**
	 * The app's version name from its package, for example "1.0".
	 */
	public static String getVersionName() {
		Context context = ActivityThread.currentApplication();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			android.util.Log.e("RP-Application", "Own package not found", e);
		}
		return DEFAULT_VERSION_NAME;
	}

	public static String getVersion() {
		return getVersionName();
	}

	/**
	 * A device the system itself reports as low on memory.
	 */
	public static boolean isLowEndDevice() {
		ActivityManager am = (ActivityManager) ActivityThread.currentApplication().getSystemService(Context.ACTIVITY_SERVICE);
		return am != null && am.isLowRamDevice();
	}

	/**
	 * Test mode shortens scheduled intervals (days count as minutes).
	 */
	public static boolean isTestMode() {
		return AppSettings.getBoolean("test_mode", false);
	}

	public static boolean isPolicySummaryEnabled() {
		return AppSettings.getBoolean("policy_summary_enabled", false);
	}
}
