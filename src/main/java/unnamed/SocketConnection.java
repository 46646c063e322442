/*
 * Duplex socket that reports the remote host and port plus the local address and port.
 */
package unnamed;

import java.io.IOException;

public interface SocketConnection extends DuplexConnection {
    public String getHost() throws IOException;

    public int getPort() throws IOException;

    public String getLocalAddress() throws IOException;

    public int getLocalPort() throws IOException;
}
