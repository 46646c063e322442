/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package unnamed;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }

    public ServerException(Throwable cause) {
        super(cause);
    }
}
