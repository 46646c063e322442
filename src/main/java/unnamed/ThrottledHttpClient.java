package unnamed;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client with connect and read timeouts of 15000 ms (15 seconds). The request held in
 * activeRequest can be aborted from another thread through cancel(), which locks on this object.
 */
class ThrottledHttpClient extends DefaultHttpClient
{
	/** The currently active <code>HttpGet</code> request, if any. */
	private HttpGet activeRequest;

	/** Reference to the owning web videos provider. */
	final WebVideoDevice provider;

	/**
	 * Creates a new client object.
	 * 
	 * @param provider
	 *            The owning web videos provider.
	 */
	public ThrottledHttpClient(WebVideoDevice provider)
	{
		super();
		this.provider = provider;

		// Set some restrictive default timeouts.
		setTimeouts(15000);
	}


	/**
	 * Cancels the currently active request if one exists.
	 */
	public synchronized void cancel()
	{
		if (activeRequest != null)
			activeRequest.abort();
	}

	/**
	 * Sets the timeouts applied to HTTP requests performed by this object.
	 * 
	 * @param timeout
	 *            The timeout value to set.
	 */
	public void setTimeouts(int timeout)
	{
		HttpParams httpParams = getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		// Stale checking tests a pooled connection before it is reused, so a connection the server
		// has already closed fails early instead of in the middle of a request.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
	}

}
