package com.altarel.IMP.realtimes.engine;

/**
 * A producer of frames whose frames the engine takes one at a time: told when a frame has been
 * used so that the next one can be decoded.
 */
public interface FrameConsumer {
    void onFrameConsumed(long timeUs);
}
