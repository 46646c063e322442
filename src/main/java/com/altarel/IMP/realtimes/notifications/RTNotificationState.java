package com.altarel.IMP.realtimes.notifications;

import com.altarel.IMP.configuration.AppSettings;

/**
 * Whether the story notifications are locked (held back), kept in the settings; unlocked by default.
 */
public final class RTNotificationState {

    private RTNotificationState() {
    }

    public static boolean isLocked() {
        return AppSettings.getBoolean("rt_notification_locked", false);
    }
}
