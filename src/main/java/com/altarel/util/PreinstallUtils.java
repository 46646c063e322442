package com.altarel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tells whether the app came preinstalled on the system image (a carrier build) rather than from
 * a store.
 */
public final class PreinstallUtils {
    private PreinstallUtils() {
    }

    public static boolean isPreinstalled(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
