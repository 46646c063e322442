package unnamed;

import android.os.SystemClock;

/**
 * <p>
 * This is a sliding window, rate-limiter implementation.
 * </p>
 * <p>
 * <implementation>
 * We're constructing this as a simple FIFO. We keep N timestamps, with the
 * oldest at offset 0. To check if we should limit, we take the difference
 * between the oldest and newest. Until N events have been recorded, offset 0
 * holds 0 and the check does not trigger.
 * </implementation>
 * </p>
 */
public class SlidingWindowRateLimiter {

    private long timestamps[];
    private int windowSize;
    private long maxWindowMs;
    private long firstTimestamp = 0;
    private long lastTimestamp = 0;
    private long lastCheck = 0;

    /**
     * size must be at least 1; a size of 0 makes tryAcquire index -1.
     */
    public SlidingWindowRateLimiter(int size, long maxMs) {
        windowSize = size;
        maxWindowMs = maxMs;
        timestamps = new long[windowSize];
    }

    public boolean tryAcquire() {
        if(timestamps == null)
            return false;

        for (int i = 1; i < windowSize; i++)
            timestamps[i - 1] = timestamps[i];

        timestamps[windowSize - 1] = SystemClock.elapsedRealtime();
        // True when the last N stamps span at most maxWindowMs, e.g. stamps 5000 to 5900 with a
        // max of 1000 give 900, so true.
        return maxWindowMs >= (timestamps[windowSize - 1] - timestamps[0]);
    }
}
