package unnamed;

import java.io.IOException;

/**
 * A cast request whose connection to the receiver is being re-established.
 */
public class CastIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public CastIOException() {
        super("The connection to the cast device is suspended");
    }
}
