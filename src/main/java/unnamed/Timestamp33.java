/*
 * Unsigned counter modulo 2^33 (8589934592). Every value is normalised into 0 to 8589934591, and
 * comparisons use the shorter way around the wrap, so a small value just past the wrap counts as
 * later.
 */
package unnamed;

/**
 * Unsigned 33-bit timestamp that wraps around.
 */
class Timestamp33 {
    long value;
    private static Timestamp33 sZERO = null;

    public Timestamp33(long value) {
        // Java's % keeps the sign, so negatives are moved up by 2^33. For example, -1 becomes -1 +
        // 8589934592 = 8589934591.
        this.value = value % 8589934592L;
        if (this.value < 0L) {
            this.value = this.value + 8589934591L + 1L;
        }
    }

    public static long diff(Timestamp33 t1, Timestamp33 t2) {
        // Forward distance from t1 to t2 across the wrap. For example, t1 = 8589934590 and t2 = 5
        // give 5 + 8589934592 - 8589934590 = 7.
        long v1 = t2.value >= t1.value
                ? t2.value - t1.value
                : t2.value + 8589934591L + 1L - t1.value;
        return v1;
    }

    public static Timestamp33 zero() {
        if (sZERO == null) {
            sZERO = new Timestamp33(0L);
        }
        return sZERO;
    }

    public static Timestamp33 plus(Timestamp33 t1, long milliseconds) {
        return new Timestamp33(t1.value + milliseconds);
    }

    public static Timestamp33 minus(Timestamp33 t1, Timestamp33 t2) {
        return new Timestamp33(t1.value - t2.value);
    }

    public static Timestamp33 max(Timestamp33 t1, Timestamp33 t2) {
        // On equal values t1 is returned.
        return !t1.isBefore(t2) ? t1 : t2;
    }

    public boolean isEqualTo(Timestamp33 t1) {
        return this.value == t1.value;
    }

    public long getValue() {
        return this.value;
    }

    public boolean isBefore(Timestamp33 t1) {
        // This is before t1 when going forward from this to t1 is shorter than going back. For
        // example, this = 8589934590 and t1 = 5 give forward 7 and back 8589934585, so the result
        // is true. Equal values give 0 < 0, which is false.
        Timestamp33 t2 = Timestamp33.minus(t1, this);
        Timestamp33 t3 = Timestamp33.minus(this, t1);
        return t2.getValue() < t3.getValue();
    }

    public boolean isBeforeOrEqual(Timestamp33 t1) {
        return this.isEqualTo(t1) || this.isBefore(t1);
    }
}
