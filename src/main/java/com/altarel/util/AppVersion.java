package com.altarel.util;

import android.content.pm.PackageInfo;

import com.altarel.IMP.ui.application.App;

/**
 * The app's version name, and its postfix: what follows the first '-' (for example "beta" in
 * "1.2.3-beta"), or "" when the name has none.
 */
public class AppVersion {

	public static String getVersionName() {
		try {
			PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
			return info.versionName != null ? info.versionName : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getVersionPostfix() {
		String name = getVersionName();
		int dash = name.indexOf('-');
		return dash < 0 ? "" : name.substring(dash + 1);
	}
}
