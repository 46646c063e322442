/*
 * Combines input and output streams in a single connection.
 */
package unnamed;

public interface DuplexConnection extends InputConnection, OutputConnection {
}
