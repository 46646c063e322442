/*
 * Wraps a connection's output stream so that closing it notifies the owning HttpUrlConnection,
 * even if the underlying close throws.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class ConnectionOutputStream extends PassthroughOutputStream {

    final HttpUrlConnection connection;

    ConnectionOutputStream(HttpUrlConnection connection, OutputStream os) {
        super(os);
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            connection.onOutputStreamClosed();
        }
    }

}
