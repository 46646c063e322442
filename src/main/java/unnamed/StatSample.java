package unnamed;

/**
 * One value and weight pair, which SampleStatistics subclasses turn into a reading through
 * computeValue.
 */
public class StatSample {
    public long value;
    public long weight;

    public StatSample(long value, long weight) {
        this.value = value;
        this.weight = weight;
    }
}
