/*
 * A ShareException subtype that carries only a message string.
 */
package unnamed;

public class RemoteDeviceException extends ShareException {
	public RemoteDeviceException(String errorMessage) {
        super(errorMessage);
	}
}
