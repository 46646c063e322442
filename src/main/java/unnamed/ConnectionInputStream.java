/*
 * Wraps a connection's input stream so that closing it notifies the owning HttpUrlConnection. That
 * connection may then release the underlying connection.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ConnectionInputStream extends FilterInputStream {

    final HttpUrlConnection connection;

    ConnectionInputStream(HttpUrlConnection connection, InputStream source) {
        super(source);
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        // The finally block reports the close even when closing the source throws, so the owner's
        // input slot is always cleared.
        try {
            super.close();
        } finally {
            connection.onInputStreamClosed();
        }
    }

}
