/*
 * Start and end pair where a negative start means unset; the no-argument constructor sets both to
 * -1.
 */
package unnamed;

//  时间区间
class TimeRange {
    public long start;
    public long end;

    public TimeRange(long s, long e) {
        this.start = s;
        this.end = e;
    }

    public boolean hasStart() {
        return this.start >= 0L;
    }

    /**
     * Compares both fields by value; o must not be null.
     */
    public boolean equalsRange(TimeRange o) {
        return this.start == o.start && this.end == o.end;
    }

    public TimeRange() {
        this.start = -1L;
        this.end = -1L;
    }
}
