package unnamed;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Same timeout and cancellation setup as the channel fetcher, but for an arbitrary URL. cancel()
 * aborts whatever request fetch() currently has in flight.
 */
class UrlFetcher extends DefaultHttpClient
{
	/** The currently active <code>HttpGet</code> request, if any. */
	private HttpGet activeRequest;

	/** Reference to the owning web videos provider. */
	final WebVideoDevice provider;

	/**
	 * Creates a new fetcher object.
	 * 
	 * @param provider
	 *            The owning provider.
	 */
	public UrlFetcher(WebVideoDevice provider)
	{
		super();
		this.provider = provider;

		// Set some restrictive default timeouts.
		setTimeouts(15000);
	}


	/**
	 * Fetches the contents of a URL.
	 * 
	 * @param url
	 *            The URL to be fetched.
	 * @return A <code>String</code> containing the contents.
	 * @throws IOException
	 *             If the request fails.
	 */
	private String fetch(String url) throws IOException
	{
		// Statuses other than 200 or 201, and responses without an entity, return null instead of
		// throwing.
		String result = null;
		HttpEntity entity = null;
		synchronized (this)
		{
			// Build and remember the HTTP request abortable.
			activeRequest = new HttpGet(url);
		}

		try
		{
			HttpResponse response = super.execute(activeRequest);
			entity = response.getEntity();

			// Do we have a proper response?
			int sc = response.getStatusLine().getStatusCode();
			switch (sc)
			{
				case 200: // OK.
				case 201: // Created.
				{
					if (entity != null)
						result = EntityUtils.toString(entity, "UTF-8");
					break;
				}
			}
		}
		finally
		{
			// Releases the connection back to the client whether reading succeeded, failed or was
			// skipped.
			if (entity != null)
				entity.consumeContent();

			synchronized (this)
			{
				// Cleared under the lock shared with cancel(), so a finished request is never
				// aborted afterwards.
				activeRequest = null;
			}
		}

		return result;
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
		// Pooled connections are checked before reuse, so one closed by the server fails early.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
	}

}
