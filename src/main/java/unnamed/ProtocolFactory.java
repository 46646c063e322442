package unnamed;

import java.io.IOException;

/**
 * Opens a connection for the URLs of one scheme (Connector2 picks the factory by scheme).
 */
public interface ProtocolFactory {
    GenericConnection open(String name, int mode, boolean timeouts) throws IOException;
}
