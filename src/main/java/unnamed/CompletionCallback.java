package unnamed;

/**
 * Used when a share policy sync completes
 * 
 */
public interface CompletionCallback
{
	/**
	 * Called when a share policy sync completes
	 * 
	 * @param policies
	 *            The new policies.
	 * @param dev
	 *            The device.
	 * @param exception
	 *            An exception. Will be null if there was no failure.
	 */
	public void onComplete(SharePolicyRegistry policies, MediaDevice dev, Exception exception);
}
