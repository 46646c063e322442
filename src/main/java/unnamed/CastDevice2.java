/*
 * Read-only view of a cast receiver: its display name, identifier and network address.
 */
package unnamed;

import java.net.InetAddress;

public interface CastDevice2 {
    String getName();
    String getId();
    InetAddress getAddress();
}
