package unnamed;

/**
 * Not enough free space on the phone for an item: carries how many more bytes are needed.
 */
public class InsufficientStorageException extends Exception {
    private static final long serialVersionUID = 1L;
    private final long missingBytes;

    public InsufficientStorageException(long missingBytes) {
        super("Not enough storage: " + missingBytes + " more bytes needed");
        this.missingBytes = missingBytes;
    }

    public long getMissingBytes() {
        return missingBytes;
    }
}
