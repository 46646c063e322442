/*
 * Opens every http or https name as an HttpUrlConnection. The mode and timeout flags are ignored.
 */
package unnamed;

import java.io.IOException;

public final class HttpProtocol implements ProtocolFactory {

    public HttpProtocol() {
    }

    @Override
    public GenericConnection open(String name, int mode, boolean timeouts) throws IOException {
        return new HttpUrlConnection(name);
    }

}
