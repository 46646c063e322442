/*
 * Passes every status, type, length, header and body query straight to the wrapped
 * HttpRequestConnection, keeping the request URL beside it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An accepted HTTP answer (200, 206 or 304): it owns the connection it was read from and closes
 * it with itself.
 */
final class ConnectionResponse implements HttpResponse2 {
    private final String url;
    private final HttpRequestConnection connection;

    ConnectionResponse(String url, HttpRequestConnection connection) {
        this.url = url;
        this.connection = connection;
    }

    @Override
    public int getResponseCode() {
        return connection.getResponseCode();
    }

    @Override
    public String getContentType() {
        return connection.getType();
    }

    @Override
    public long getLength() {
        return connection.getLength();
    }

    @Override
    public String getHeaderField(String key) throws IOException {
        // Only the header and stream calls can throw IOException; the status, type and length
        // getters go to the connection without a checked failure.
        return connection.getHeaderField(key);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    /**
     * This is the only cleanup step, and any stream from openInputStream comes from this same
     * connection.
     */
    @Override
    public void close() throws IOException {
        connection.close();
    }
}
