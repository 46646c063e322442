/*
 * Opens a connection by choosing a protocol factory from the name's prefix: http: and https: go to
 * HttpProtocol, socket: goes to SocketProtocol, and anything else fails with ConnectionException.
 */
package unnamed;

import java.io.IOException;

public final class Connector2 {

    public static GenericConnection open(String name) throws IOException {
        // The one-argument form uses access mode 3 with timeouts off.
        return open(name, 3, false);
    }

    public static GenericConnection open(String name, int mode, boolean timeouts)
            throws IOException {
        // Mode must lie in 1 to 3; it is checked before the protocol is chosen, and it is passed
        // on unchanged with the timeouts flag.
        if ((mode < 1) || (mode > 3)) {
            throw new IllegalArgumentException("invalid access mode");
        }
        final ProtocolFactory protocol;
        if (name.startsWith("http:") || name.startsWith("https:")) {
            protocol = new HttpProtocol();
        } else if (name.startsWith("socket:")) {
            protocol = new SocketProtocol();
        } else {
            throw new ConnectionException("unknown protocol in " + name);
        }
        return protocol.open(name, mode, timeouts);
    }

}
