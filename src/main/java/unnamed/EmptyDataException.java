package unnamed;

/**
<<<<<<< HEAD
 * A fetched channel held no items that could be used, so the library keeps what it had.
 */
public class EmptyDataException extends Exception {
    public EmptyDataException() {
        super("no usable items");
    }
=======
 * A web video channel answered with no usable items; the library group is left as it was.
 */
public class EmptyDataException extends Exception {
    private static final long serialVersionUID = 1L;
>>>>>>> main
}
