/*
 * Measures transfer rate in bits per second and feeds each transfer into SampleStatistics as one
 * sample. start records a byte count and the clock, pause and resume leave idle time out, and
 * finish turns the active time into a sample. Every state change is synchronized, so start, pause,
 * resume and finish from different threads see one consistent state.
 */
package unnamed;

/**
 * This class is used to track bitrate statistics for a set of samples.
 * Both byte counts and durations are used to compute the bitrate.
 */
class BitrateStatistics extends SampleStatistics {
    /**
     * 0 means idle, 1 means timing and 2 means paused. pause acts only in 1, resume only in 2, and
     * finish records nothing in 0.
     */
    private int state;
    private long bytesPending;

    private long pauseStart;
    private long pausedTotal;
    private long startTime;

    public BitrateStatistics(String name, int maxSamples) {
        super(name, maxSamples);
        reset();
    }

    protected long computeValue(long bytes, long msecs) {
        // Gives bits per second. For example, 125000 bytes over 1000 ms is 8*125000*1000/1000 =
        // 1000000. A zero or negative duration yields 0 instead of dividing.
        return (msecs > 0) ? (8 * bytes * 1000) / msecs : 0;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        state = 0;
        startTime = 0;
        pauseStart = 0;
        pausedTotal = 0;
    }

    public synchronized void start(long bytes) {
        bytesPending = bytes;
        startTime = System.currentTimeMillis();
        pausedTotal = 0;
        state = 1;
    }

    public synchronized void pause() {
        if (state == 1) {
            pauseStart = System.currentTimeMillis();
            state = 2;
        }
    }

    public synchronized void resume() {
        if (state == 2) {
            long now = System.currentTimeMillis();
            // The clamp keeps a clock that steps backwards from making the paused total negative.
            pausedTotal += Math.max(0, now - pauseStart);
            state = 1;
        }
    }

    public synchronized void cancel() {
        state = 0;
    }

    public synchronized void finish() {
        long now = System.currentTimeMillis();
        switch (state) {
            case 0:
                return;
            case 2:
                // Finishing while paused counts the current pause too, so that time is not billed
                // as active.
                pausedTotal += Math.max(0, now - pauseStart);
                break;
            default:
                break;
        }

        // Active time only. For example, start at 0, pause from 1000 to 1500 and finish at 3000
        // gives 3000 - 0 - 500 = 2500 ms.
        long duration = Math.max(0, now - startTime - pausedTotal);
        // A transfer with no bytes or no measurable time adds no sample, so the min and max
        // readings are not dragged to 0.
        if ((bytesPending > 0) && (duration > 0)) {
            addBitrateSample(bytesPending, duration);
        }

        state = 0;
    }

    public synchronized void addBitrateSample(long bytes, long msecs) {
        addSample(new StatSample(bytes, msecs));
    }

    public long getLast() {
        return lastValue;
    }

    public long getAverage() {
        return avgValue;
    }

    public long getMin() {
        return minValue;
    }

    public long getMax() {
        return maxValue;
    }

    public synchronized String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append(getName());
        sb.append(" bitrate: ");

        if (hasSamples()) {
            // Dividing by 1000 shows kbps, truncated. For example, 1999 bps prints as 1.
            sb.append("last=[").append(getLast() / 1000);
            sb.append(" kbps], min=[").append(getMin() / 1000);
            sb.append(" kbps], avg=[").append(getAverage() / 1000);
            sb.append(" kbps], max=[").append(getMax() / 1000);
            sb.append(" kbps]");

        } else {
            sb.append("statistics not accumulated");
        }

        return sb.toString();
    }
}
