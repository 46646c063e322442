/*
 * Accepting connection that can also report the local port it listens on.
 */
package unnamed;

import java.io.IOException;

public interface ServerSocketConnection extends AcceptingConnection {
    public int getLocalPort() throws IOException;
}
