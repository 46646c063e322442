package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppSettings;

/**
 * Keeps the cloud's sync token (where the last media sync stopped) across runs.
 */
public final class SyncStateHelper {

    private static final String KEY = "cloud_sync_token";

    private SyncStateHelper() {
    }

    public static void setSyncToken(String token) {
        if (token == null) {
            AppSettings.remove(KEY);
        } else {
            AppSettings.putString(KEY, token);
        }
    }

    public static String getSyncToken() {
        return AppSettings.getString(KEY, null);
    }
}
