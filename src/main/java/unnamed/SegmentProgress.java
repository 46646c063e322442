package unnamed;

/**
 * Holds the segment and progress percentage.
 */
public class SegmentProgress {
    /**
     * Media segment where the seek is relative to.
     */
    public MediaSegment segment;

    /**
     * Value in percentage (0 to 99) from beginning of the segment.
     */
    public int percentComplete;
}
