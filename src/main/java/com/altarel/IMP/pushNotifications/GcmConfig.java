package com.altarel.IMP.pushNotifications;

import com.altarel.IMP.configuration.AppSettings;

/**
 * Push (GCM) configuration: the sender ids whose messages the app acts on, comma separated, from
 * the "push.sender_ids" setting.
 */
final class GcmConfig {

    static final String SENDER_IDS = AppSettings.getString("push.sender_ids", "");

    private GcmConfig() {
    }
}
