/*
 * Root connection type; every connection can be closed.
 */
package unnamed;

import java.io.IOException;

public interface GenericConnection {
    public void close() throws IOException;
}
