package com.altarel.IMP.chromecast;

/**
 * What happened to the cast session, as ChromecastManager tells its listeners.
 */
public enum ChromecastEvent {
    SESSION_CONNECTED,
    SESSION_DISCONNECTED,
    SESSION_FAILED,
    CHROMECAST_LOAD_ERROR,
    CASTING_DEVICE_SELECTED
}
