package unnamed;

import java.io.IOException;

public final class SocketProtocol implements ProtocolFactory {

    public SocketProtocol() {
    }

    @Override
    public GenericConnection open(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith("socket://")) {
            throw new ConnectionException("invalid URL " + name);
        }
        int colon = name.indexOf(':', ("socket://").length());
        if (colon < 0) {
            throw new ConnectionException("invalid URL " + name);
        }
        String host = name.substring(("socket://").length(), colon);
        String portStr = name.substring(colon + 1);
        int port = 0;
        if (portStr.length() > 0) {
            try {
                // A non-numeric port leaves 0, which the range check then rejects.
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
            }
            if ((port < 1) || (port > 65535)) {
                throw new IOException("invalid port number " + port);
            }
        }

        if (host.length() == 0) {
            return new ServerSocketListener(port);
        }
        // client socket connection
        if (port == 0) {
            throw new ConnectionException("port missing");
        }
        return new SocketConnectionImpl(host, port);
    }

}
