/*
 * Adds queries for content length, type and encoding to a duplex connection.
 */
package unnamed;

public interface ContentConnection extends DuplexConnection {
    public long getLength();

    public String getType();

    public String getEncoding();
}
