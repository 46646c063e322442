package com.google.cast;

/**
 * Callbacks run on whichever thread calls complete() or cancel().
 */
public interface MediaProtocolCommand$Listener {
    void onCancelled(MediaProtocolCommand mediaProtocolCommand);

    void onCompleted(MediaProtocolCommand mediaProtocolCommand);
}
