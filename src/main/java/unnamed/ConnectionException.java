/*
 * Signals connection failures as an IOException, with or without a message.
 */
package unnamed;

import java.io.IOException;

public class ConnectionException extends IOException {

    public ConnectionException() {
    }

    public ConnectionException(String s) {
        super(s);
    }

}
