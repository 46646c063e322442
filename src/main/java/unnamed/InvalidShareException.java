package unnamed;

/** A share object from the server that fails validation. */
public class InvalidShareException extends Exception {
    public InvalidShareException() {
        super("invalid share");
    }
}
