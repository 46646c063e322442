/*
 * Runs one Facebook Request synchronously on its own thread so the caller returns at once; the
 * callback set on the request reports the result.
 */
package unnamed;

import com.facebook.Request;

class RequestThread extends Thread {
	final FacebookManager manager;
	final Request request;

	RequestThread(FacebookManager manager, Request request) {
		super();
		this.manager = manager;
		this.request = request;
	}

	public void run() {
		request.executeAndWait();
	}
}
