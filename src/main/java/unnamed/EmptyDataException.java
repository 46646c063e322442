package unnamed;

/**
 * A fetched channel held no items that could be used, so the library keeps what it had.
 */
public class EmptyDataException extends Exception {
    public EmptyDataException() {
        super("no usable items");
    }
}
