package unnamed;

import java.util.ArrayList;

/**
 * This class is used to track statistics for a set of samples.
 */
abstract class SampleStatistics {
    protected long sumValue;
    protected long sumWeight;

    protected long minValue;
    protected long avgValue;
    protected long maxValue;
    protected long lastValue;

    protected String name;
    protected int maxSamples;
    protected ArrayList<StatSample> samples;

    protected SampleStatistics(String name, int maxSamples) {
        this.name = name;
        // At least one sample is always kept, so a zero or negative limit still yields statistics.
        this.maxSamples = Math.max(maxSamples, 1);
        this.samples = new ArrayList<StatSample>();
        reset();
    }

    protected abstract long computeValue(long value, long weight);

    protected synchronized void reset() {
        samples.clear();
        sumValue = 0;
        sumWeight = 0;
        minValue = 0;
        avgValue = 0;
        maxValue = 0;
        lastValue = 0;
    }

    /**
     * last, min and max come from this sample's own computed value, while the average uses sums
     * over the retained window. min and max are not recomputed when old samples are evicted, so
     * they cover every sample since reset.
     */
    protected synchronized void addSample(StatSample sample) {
        lastValue = computeValue(sample.value, sample.weight);
        // The first sample after reset seeds min and max; otherwise they would stay pinned at 0.
        if (samples.isEmpty()) {
            minValue = lastValue;
            maxValue = lastValue;
        } else {
            minValue = Math.min(minValue, lastValue);
            maxValue = Math.max(maxValue, lastValue);
        }

        samples.add(sample);
        sumValue += sample.value;
        sumWeight += sample.weight;

        if (samples.size() > maxSamples) {
            StatSample olds = samples.remove(0);
            sumValue -= olds.value;
            sumWeight -= olds.weight;
        }

        // Averages over summed weight. Example: (1000 bytes, 100 ms) and (3000 bytes, 100 ms) give
        // 4000 bytes over 200 ms.
        avgValue = computeValue(sumValue, sumWeight);
    }

    public String getName() {
        return name;
    }

    /**
     * Checks if valid statistics have been accumulated. This will return 'false' when no samples were recorded or when
     * statistics were just reset.
     *
     * @return <code>true</code> if any samples were accumulated; <code>false</code> otherwise.
     */
    public synchronized boolean hasSamples() {
        return !samples.isEmpty();
    }

    public synchronized int getSampleCount() {
        return samples.size();
    }
}
