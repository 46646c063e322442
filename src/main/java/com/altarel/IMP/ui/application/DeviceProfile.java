package com.altarel.IMP.ui.application;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * What kind of device the app runs on, from the application's configuration: a television
 * (living-room device), a phone (smallest width under 600dp) or else a tablet.
 */
public final class DeviceProfile {

    private static DeviceProfile instance;

    private DeviceProfile() {
    }

    public static synchronized DeviceProfile getInstance() {
        if (instance == null) {
            instance = new DeviceProfile();
        }
        return instance;
    }

    public boolean isLivingRoom() {
        Context context = App.getContext();
        UiModeManager modes = context != null ? (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE) : null;
        return modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public boolean isSmartphone() {
        Context context = App.getContext();
        if (context == null || isLivingRoom()) {
            return false;
        }
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
