/*
 * Defines a connection that yields new duplex connections by accepting incoming peers.
 */
package unnamed;

import java.io.IOException;

public interface AcceptingConnection extends GenericConnection {
    public DuplexConnection accept() throws IOException;
}
