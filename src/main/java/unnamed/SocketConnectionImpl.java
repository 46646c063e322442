/*
 * Adapts a java.net.Socket to the SocketConnection interface; each method forwards to the socket,
 * returning addresses as numeric text. One constructor opens a new client socket, the other wraps
 * one already connected.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP socket as a SocketConnection: a client connection to host:port, or a peer accepted by
 * ServerSocketListener.
 */
final class SocketConnectionImpl implements SocketConnection {

    private final Socket socket;

    SocketConnectionImpl(String host, int port) throws IOException {
        // new Socket connects at once, so a failed lookup or refused connection throws IOException
        // from this constructor.
        this(new Socket(host, port));
    }

    SocketConnectionImpl(Socket socket) {
        this.socket = socket;
    }

    @Override
    public String getHost() throws IOException {
        return socket.getInetAddress().getHostAddress();
    }

    @Override
    public int getPort() throws IOException {
        return socket.getPort();
    }

    @Override
    public String getLocalAddress() throws IOException {
        return socket.getLocalAddress().getHostAddress();
    }

    @Override
    public int getLocalPort() throws IOException {
        return socket.getLocalPort();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also closes the streams obtained from it.
        socket.close();
    }
}
