package com.altarel.IMP.chromecast;

/**
 * The item cannot be cast as it is; the reason is its cast status (1 not castable, 2 bitrate too
 * high).
 */
public class UncastableItemException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int reason;

    public UncastableItemException(int reason) {
        super("Item cannot be cast, reason " + reason);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
