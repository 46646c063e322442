package unnamed;

/**
 * Carries a delay in milliseconds to wait before retrying. The value is stored exactly as given,
 * with no range check.
 */
public class RetryAfterException2 extends Exception
{
	/** The retry time value in milliseconds. */
	private long retryAfterMillis;

	/**
	 * Creates a new instance of <code>RetryAfterException2</code>.
	 * 
	 * @param retryAfterMillis
	 *            The retry time value in milliseconds.
	 */
	public RetryAfterException2(long retryAfterMillis)
	{
		this.retryAfterMillis = retryAfterMillis;
	}


	/**
	 * Gets the retry time value.
	 * 
	 * @return A <code>long</code> containing the retry time value in milliseconds.
	 */
	public long getRetryAfterMillis()
	{
		return retryAfterMillis;
	}

}
