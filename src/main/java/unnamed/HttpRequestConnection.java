/*
 * Content connection that also sets the request method and headers and reads response headers,
 * code and message.
 */
package unnamed;

import java.io.IOException;

public interface HttpRequestConnection extends ContentConnection {
    public void setRequestMethod(String method) throws IOException;

    public void setRequestProperty(String key, String value) throws IOException;

    public String getHeaderField(String key) throws IOException;

    public int getResponseCode();

    public String getResponseMessage() throws IOException;
}
