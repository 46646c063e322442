package unnamed;

import java.io.IOException;

/**
 * The answer to an HTTP request that AbstractConnectionRequest opened: status, headers and the
 * body stream.
 */
public interface HttpResponse2 extends InputConnection {
    int getResponseCode();

    String getContentType();

    long getLength();

    String getHeaderField(String key) throws IOException;
}
