package unnamed;

/**
 * Maps a long value to another long value.
 */
abstract class LongFunction {

    /**
     * Subclasses supply the mapping; no range or sign rule is imposed here.
     */
    public abstract long apply(long value);
}
