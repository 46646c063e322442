/*
 * Listens only on the loopback interface, with a backlog of 50, and turns each accepted socket
 * into a SocketConnectionImpl. Port 0 lets the system pick a free port, which getLocalPort then
 * reports.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

final class ServerSocketListener implements ServerSocketConnection {

    private final ServerSocket serverSocket;

    ServerSocketListener(int port) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    @Override
    public int getLocalPort() throws IOException {
        int localPort = serverSocket.getLocalPort();
        // A negative port, which ServerSocket reports when not bound, is turned into an
        // IOException.
        if (localPort < 0) {
            throw new IOException("ServerSocketConnection closed");
        }
        return localPort;
    }

    @Override
    public void close() throws IOException {
        this.serverSocket.close();
    }

    @Override
    public DuplexConnection accept() throws IOException {
        // Blocks until a peer connects.
        return new SocketConnectionImpl(serverSocket.accept());
    }

}
