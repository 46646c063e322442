package unnamed;

/**
 * Extends Throwable directly, so catch (Exception) does not catch it.
 */
public class ZoomException extends Throwable {
	
	public ZoomException(String string) {
		super(string);
}
}
