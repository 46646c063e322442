package unnamed;

/**
 * A web video channel answered with no usable items; the library group is left as it was.
 */
public class EmptyDataException extends Exception {
    private static final long serialVersionUID = 1L;
}
