package unnamed;

/**
 * This class represents an unsigned 32-bit integer that wraps around.
 */
class Uint32Value {
    private long value;

    /**
     * Java % keeps the sign, so -1 % 2^32 is -1. Adding 2^32 maps it to 4294967295.
     */
    public Uint32Value(long value) {
        this.value = value % 4294967296L;
        if (this.value < 0L) {
            this.value = this.value + 4294967295L + 1L;
        }
    }

    public static Uint32Value addOffset(Uint32Value uint32Value1, long value) {
        return new Uint32Value(uint32Value1.value + value);
    }

    public long getValue() {
        return this.value;
    }
}
