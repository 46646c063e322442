package unnamed;

import java.io.InputStream;

/**
 * Listener to Notify the completion or failure of a ConnectionRequest.
 * Note that this listener is not able to control what happens when exceptions are thrown.
 */
public interface  RequestListener {
	/**
	 * A successfully request has reached the end of it's lifecycle and returned an InputStream.
	 * After this function has completed, the InputStream is treated as invalid.
	 * @param request	The ConnectionRequest.
	 * @param inStream	The InputStream, which is valid while in this method.
	 */
	void onRequestDone(ConnectionRequest request, InputStream inStream);
	/**
	 * A failed request has reached the end of it's lifecycle.
	 * @param request	The ConnectionRequest.
	 * @param e	The error
	 */
	void onRequestFailed(ConnectionRequest request, Exception e);
}
