package unnamed;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Fetches channel JSON as text. Only one request at a time is tracked per instance. It is kept in
 * activeRequest so that cancel(), called from another thread, can abort it.
 */
class WebVideoFetcher extends DefaultHttpClient
{
	/** The current <code>HttpGet</code> carrying a request for channel JSON. */
	private HttpGet activeRequest;

	/** Reference to the owning web videos provider. */
	final WebVideoDevice provider;

	/**
	 * Creates a new fetcher object.
	 * 
	 * @param provider
	 *            The owning web videos provider.
	 */
	public WebVideoFetcher(WebVideoDevice provider)
	{
		super();
		this.provider = provider;

		// Set some restrictive default timeouts.
		setTimeouts(15000);
	}


	/**
	 * Builds the channel URL to be fetched given a channel ID.
	 * 
	 * @param channel
	 *            The channel ID to build the URL for.
	 * @return The URL to be fetched.
	 */
	private String buildChannelUrl(String channel) throws IOException
	{
		String result = null;
		// For BOOKMARKS the result stays null when the provider has no device id. fetch() then
		// returns null without sending any request.
		if (channel.equals("BOOKMARKS"))
		{
			// Bookmarks.
			String uid = provider.getUserId();
			if (uid != null)
				result = provider.getApiBaseUrl() + "users/" + URLEncoder.encode(uid, "UTF-8") + "/bookmarks?u="
						+ URLEncoder.encode(String.valueOf(provider.getAccountId()), "UTF-8");
		}
		else
		{
			String lang = AppUtils.getLocaleTag();
			StringBuilder sb = new StringBuilder(provider.getChannelsUrl() + "/" + channel + "/videos");
			// The market parameter is left off when the locale tag is empty, so the server applies
			// its own default.
			if (lang.length() != 0)
				sb.append("?market=" + lang);
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Fetches the contents of a channel.
	 * 
	 * @param channel
	 *            The channel to be fetched.
	 * @return A <code>String</code> containing the contents.
	 * @throws IOException
	 *             If the request fails.
	 */
	public String fetch(String channel) throws IOException
	{
		String result = null;

		String url = buildChannelUrl(channel);
		if (url != null)
		{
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
				// Any status other than 200 or 201 returns null rather than throwing. Callers
				// treat null as "nothing to update".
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
				// Consuming the entity hands the connection back to the client. This happens even
				// when reading failed or the status was an error; without it, later requests could
				// stall waiting for a connection.
				if (entity != null)
					entity.consumeContent();

				synchronized (this)
				{
					// Cleared under the same lock as cancel(), so a late cancel() cannot abort a
					// request that has already finished.
					activeRequest = null;
				}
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
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
	}

}
