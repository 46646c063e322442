/*
 * Records durations in milliseconds as SampleStatistics samples. Each one is either timed by start
 * and stopAndRecord or passed straight to addValue. All state changes are synchronized.
 */
package unnamed;

class RoundTripStatistics extends SampleStatistics {
    /**
     * 1 while a timing started by start is running, 0 otherwise. cancel and stopAndRecord both
     * return it to 0.
     */
    private int state;
    private long startMillis;

    public RoundTripStatistics(String name, int maxSamples) {
        super(name, maxSamples);
        reset();
    }

    /**
     * Plain average of the values. A single sample has weight 1, so its reading is the value
     * itself.
     */
    protected long computeValue(long value, long weight) {
        return weight > 0
                ? value / weight
                : 0;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        state = 0;
        startMillis = 0;
    }

    public synchronized void addValue(long msecs) {
        // Weight 1 makes the running average the mean of the kept samples. For example, 100 and
        // 200 ms give 300/2 = 150.
        addSample(new StatSample(msecs, 1));
    }

    public synchronized void start() {
        startMillis = System.currentTimeMillis();
        state = 1;
    }

    public synchronized void cancel() {
        state = 0;
    }

    public synchronized void stopAndRecord() {
        // A stop without a running start, or after cancel, is ignored and records nothing.
        if (state != 1) {
            return;
        }

        long diff = Math.max(0, System.currentTimeMillis() - startMillis);
        // A round trip that took 0 ms, or one where the clock stepped backwards, adds no sample.
        if (diff > 0) {
            addValue(diff);
        }

        state = 0;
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
        sb.append(" roundtrip: ");

        if (hasSamples()) {
            sb.append("last=[").append(getLast());
            sb.append(" msecs], min=[").append(getMin());
            sb.append(" msecs], avg=[").append(getAverage());
            sb.append(" msecs], max=[").append(getMax());
            sb.append(" msecs]");

        } else {
            sb.append("statistics not accumulated");
        }

        return sb.toString();
    }
}
