package com.altarel.IMP.pushNotifications;

import com.altarel.IMP.eventtracker.EventTracker;

/**
 * Push (GCM) configuration: the sender ids whose messages the app acts on, comma separated: the
 * app's own sender id (the partner build's id for an OAuth parent partner).
 */
final class GcmConfig {

    static final String SENDER_IDS = EventTracker.SENDER_ID;

    private GcmConfig() {
    }
}
