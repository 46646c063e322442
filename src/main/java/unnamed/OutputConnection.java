/*
 * Connection that provides an output stream to write to.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputConnection extends GenericConnection {
    public OutputStream openOutputStream() throws IOException;
}
