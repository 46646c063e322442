package unnamed;

import com.altarel.util.URL;

/**
 * Callback interface used to notify the caller of errors encountered while fetching resources from the network.
 */
public interface ErrorCallback
{
	/**
	 * Notifies the callback that an error has occurred while fetching.
	 * 
	 * @param url
	 *            The URL whose fetching failed.
	 * @param e
	 *            The exception indicating what kind of error occurred.
	 */
	void onError(URL url, Exception e);
}
