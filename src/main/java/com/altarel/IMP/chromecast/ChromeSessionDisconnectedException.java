package com.altarel.IMP.chromecast;

/**
 * A request about the cast playback made while no session is connected.
 */
public class ChromeSessionDisconnectedException extends Exception {
    private static final long serialVersionUID = 1L;

    public ChromeSessionDisconnectedException() {
        super("The cast session is disconnected");
    }
}
