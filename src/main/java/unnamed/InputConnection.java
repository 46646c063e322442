/*
 * Connection that provides an input stream to read from.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface InputConnection extends GenericConnection {
    public InputStream openInputStream() throws IOException;
}
