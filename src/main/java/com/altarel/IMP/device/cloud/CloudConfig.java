package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppSettings;

/**
 * Settings of the cloud features the app keeps: how long notifications are kept.
 */
public final class CloudConfig {

    /** Notifications are kept 30 days unless the setting says otherwise (0: forever). */
    public static final class NotificationConfig {
        public long getExpirationInterval() {
            return AppSettings.getLong("cloud.notifications.expiration", 30L * 24L * 60L * 60L * 1000L);
        }
    }

    private static CloudConfig instance;
    private final NotificationConfig notificationConfig = new NotificationConfig();

    private CloudConfig() {
    }

    public static synchronized CloudConfig getInstance() {
        if (instance == null) {
            instance = new CloudConfig();
        }
        return instance;
    }

    public NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }
}
