package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A transfer for a certain item
 */
public final class ConnectionRequest extends AbstractConnectionRequest {

	// ------------------------ BEGIN Request data --------------------------------

	/** URL */
	private final String url;
	/** Counter for the request tags. */
	private static long nextConnectionId = 0;
	/** Listener to be notified on failure/completion */
	private RequestListener requestListener;
	private static final ConnectionStateListener FINISH_LOGGER = new ConnectionStateListener() {
		@Override
		public void onStateChanged(AbstractConnectionRequest request, boolean success) {
			AppLog.debug("RP-Connection", request.getTag() + " finished, success=" + success);
		}
	};
	/** Request flags, always 0. */
	private final int flags;
	/** Bytes to skip at the beginning of this stream. */
	private long skipBytes;

	// ------------------------ END Request data --------------------------------
	
	// Set once the cancellation has been reported to the listener
	private boolean cancelled;

	// ------------------------ BEGIN Meta data --------------------------------
	
	/** The HTTP Method used. */
	private String method = "GET";
	/** The InputStream used to provide data to the receiver. */
	private InputStream stream = null;
	/** The stream-position at which the download starts. */
	private long startOffset;
	/** The Content-Length. */
	private long contentLength = 0;
	private byte priority = 0;

	// ------------------------ END Meta data --------------------------------

	/** The Content-Type, unparsed */
	private String contentType = null;
	/** The MIME-Type */
	private String mimeType = null;
	/** The extracted charset. */
	private String charset = null;

	/** Flag indicating that this connection should buffer if the content-length is unknown. */
	private boolean bufferUnknownSize = true;

	/**
	 * Creates a new ConnectionRequest which downloads the given URL. After this request is finished, the
	 * stream and the connection have to be considered invalid.
	 * @param url	The URL to download.
	 * @param listener	Will be called on failure or completion.
	 * @param flags Flags passed on to the superclass.
	 */
	public ConnectionRequest(String url, RequestListener listener,  final int flags) {
		// nextConnectionId() is synchronized, so concurrent constructions get distinct tags such
		// as "CR0" and "CR1".
		super(flags, nextConnectionId());
		this.url = url;
		this.requestListener = listener;
		// The request is live until finish() clears this listener.
		this.listener = FINISH_LOGGER;
		this.flags = 0;
		this.method = "GET";

		AppLog.debug("RP-Connection", "ConnectionRequest.new(" + tag + ", " + url + "])");
	}
	
	/**
	 * Skips initial bytes (if wanted) from the given InputStream
	 * @param inStream	The InputStream to skip in.
	 */
	private void skipInitialBytes(InputStream inStream) throws IOException {
		// skipBytes is cleared after skipping. The later call in deliverStream then does not skip
		// again in a stream that downloadToTemp already skipped.
		if (skipBytes != 0) {
			AppLog.debug("RP-Connection", "Skipping initial " + skipBytes + " bytes...");
			final long actualSkipped = StreamSkipper.skipBytes(inStream, skipBytes);
			if (actualSkipped != skipBytes) {
				throw new IOException("Only " + actualSkipped + " (instead of " + skipBytes + ") initial bytes were skipped. ");
			}
			skipBytes = 0;
		}
	}

	/**
	 * Assigns the InputStream of this ConnectionRequest and immediately calls the Listener
	 * @param inStream	The new InputStream.
	 * @param contentLength1	The Content-Length (may be -1).
	 */
	private void deliverStream(InputStream inStream, long contentLength1) {
		boolean ok;
		// The status change and the stream assignment happen together under the lock. If
		// setStatus(3) is refused, the stream is closed and the listener receives a cancellation
		// instead.
		synchronized (this) {
			ok = setStatus(3);
			if (ok) {
				this.stream = inStream;
				this.contentLength = contentLength1;
			}
		}

		if (!ok) {
			MiscUtils.closeQuietly(inStream);
			notifyDone();
		} else if (requestListener != null) {
			// Every path out of this branch calls exitCancelableSection(1) exactly once.
			enterCancelableSection(1);
			// Skip the first bytes if so desired.
			try {
				skipInitialBytes(inStream);
			} catch (Exception e) {
				exitCancelableSection(1);
				notifyFailed(e);
				return;
			}

			try {
				// Listener exceptions are logged and not rethrown.
				requestListener.onRequestDone(ConnectionRequest.this, inStream);
			} catch (Exception e) {
				AppLog.error("RP-Connection", tag + ".notifyRequestDone(" + inStream + ", " + contentLength1 + ")", e);
			}
			exitCancelableSection(1);
		}
	}

	private void notifyFailed(Exception e) {
		if (requestListener != null) {
			try {
				requestListener.onRequestFailed(ConnectionRequest.this, e);
			} catch (Exception x) {
				AppLog.error("RP-Connection", tag + ".notifyRequestFailed", e);
			}
		}
	}

	/**
	 * Reads the Content of an InputStream into a memory buffer.
	 * @param inStream The InputStream with the data.
	 * @throws IOException Thrown if an IOException occurs while reading the data. The input stream 
	 *			will be closed in this case.
	 */
	private InputStream downloadToTemp(InputStream inStream) throws IOException {
		InputStream result = null;
		try {
			// Enable connection canceling right away
			synchronized (this) {
				// The stream is stored under the same lock as the cancel check, so onFinish can
				// close it during the long read below.
				if (isCancelled()) {
					throw new InterruptedIOException("downloadToTemp:Request canceled");
				}
				stream = inStream;
			}

			skipInitialBytes(inStream);

			final ByteBuilder buffer = new ByteBuilder();
			buffer.readFrom(inStream);
			// Includes the skipped prefix. For example, startOffset 1000 with 500 buffered bytes
			// gives 1500.
			contentLength = startOffset + buffer.size();

			AppLog.debug("RP-Connection", "Content-Length: " + buffer.size());
			result = buffer.toInputStream();
			inStream.close();
		} finally {
			// Always close the original inStream; it is not used anymore afterwards.
			MiscUtils.closeQuietly(inStream);
			AppLog.debug("RP-Connection", "done");
		}
		return result;
	}
	
	private static synchronized String nextConnectionId() {
		return "CR" + nextConnectionId++;
	}

	private void notifyDone() {
		// The cancellation is reported to the listener at most once.
		if (!cancelled) {
			cancelled = true;
			notifyFailed(new InterruptedIOException("notifyReqDone:Request Canceled"));
		}
	}

	/**
	 * Performs the Request as HTTP/HTTPS request. This function expects to be the only one using 
	 * the connection. It also expects to be the only one accessing {@link #contentLength},
	 * {@link #stream} and some other stuff.
	 */
	private void doHttpRequest() throws IOException, InterruptedException {
		// Maybe start at a previous position.
		if (startOffset > 0) {
			// A 206 reply means the server applied this range. A 200 reply means the full body was
			// sent, and skipBytes skips locally.
			cookies.setHeader("Range", "bytes=" + startOffset + "-");
		}

		InputStream inStream = null;
		long len;
		try {
			if (isCancelled()) {
				throw new InterruptedException("doHttpRequest.canceled");
			}
			final HttpResponse2 httpResponse = openRemoteConnection(url);
			final int responseCode = httpResponse.getResponseCode();
			// Only 200 and 206 are accepted; the response is closed before any other code is
			// reported.
			if (responseCode != 200 && responseCode != 206) {
				httpResponse.close();
				throw new IOException("badHTTP Response Code: " + responseCode);
			}
			contentType = httpResponse.getContentType();
			
			if (responseCode == 206) {
				skipBytes = 0; // Server does the skipping for us.
				len = getTotalLength();
			} else {
				len = httpResponse.getLength();
			}

			inStream = httpResponse.openInputStream();
			
			AppLog.debug("RP-Connection", tag + ".doHTTPRequest(): Content-Type: \"" + contentType + "\", Content-Length: " + len);
		} catch (Exception e) {
			MiscUtils.closeQuietly(inStream);
			throw e;
		}

		// A negative length means unknown. When buffering, len becomes contentLength, which
		// includes startOffset.
		if (len < 0) {
			if (bufferUnknownSize) {
				AppLog.debug("RP-Connection", tag + ".doHTTPRequest(): Download with unknown size. Buffering...");

				inStream = downloadToTemp(inStream);

				// Switch to buffered operation mode.
				len = contentLength;
			} else {
				// User requested that he can handle data with unknown content-length
				AppLog.debug("RP-Connection", tag + ".doHTTPRequest(): Download with unknown size, but client can handle.");
			}
		}
		deliverStream(inStream, len);
	}

	/**
	 * Parses the content-type and sets the charset field.
	 */
	private void parseContentType() {
		// A non-null mimeType marks the content type as parsed, so parsing runs at most once.
		if (contentType != null && mimeType == null) {
			final HeaderParser p = new HeaderParser(contentType, ';');
			mimeType = p.readToken().toLowerCase();
			while(p.parseNext()) {
				if (p.isName("charset")) {
					charset = p.getValue().toLowerCase(java.util.Locale.ROOT);
				}
			}
		}
	}

	@Override
	protected void handleResponse(int responseCode, HttpRequestConnection connection) {
	}

	/**
	 * Sets a new offset to the beginning of the stream.
	 * This function will fail if a request state has already been initiated.
	 */
	public void setStartOffset(long offset) {
		requireIdle();
		this.startOffset = offset;
	}

	@Override
	protected void prepareConnection(HttpRequestConnection conn, final String url1) throws IOException {
		conn.setRequestMethod(method);
	}

	/**
	 * Allows the content-length to be unknown. By default, requests without a content-length are
	 * buffered in memory. If this flag is cleared, no buffering is done and the existing HTTP
	 * InputStream is passed on.
	 */
	public void setBufferUnknownSize(boolean buffer) {
		requireIdle();
		this.bufferUnknownSize  = buffer;
	}

	@Override
	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns a response header field. This function can only be called (meaningfully)
	 * if this request has not yet been finished and if no data from it has already been read.
	 * @param key	Header Key.
	 * @return	Header-Value or null if not available yet.
	 */
	public String getHeader(final String key) throws IOException {
		return (connection instanceof HttpResponse2) ? (((HttpResponse2)connection).getHeaderField(key)) : null;
	}

	@Override
	protected void onFinish(int status) {
		// Release the stream and the connection
		AppLog.debug("RP-Connection", getTag() + ".doRelease():" + (stream != null ? " InputStream" : "")
				+ (connection != null ? " Connection" : ""));
		// Releases the stream and the connection, then interrupts the worker.
		MiscUtils.closeQuietly(ConnectionRequest.this.stream);
		MiscUtils.stopQuietly(ConnectionRequest.this.connection);
		interruptWorker();
	}
	@Override
	public int getAcceptType() {
		return priority;
	}
	
	public long getStartOffset() {
		return startOffset;
	}
	
	public long getContentLength() {
		return contentLength;
	}
	
	/**
	 * Returns the charset of this request. Only valid while the request is running.
	 * @return	The charset or null.
	 */
	public String getCharset() {
		parseContentType();
		return charset;
	}

	@Override
	public void run() {
		Exception exception = null;
		try {
			synchronized (this) {
				// A refused status change ends up in the catch below as a failure with finish(5).
				if (!setStatus(2)) {
					throw new InterruptedIOException();
				}
			}

			// InputStream has not yet been skipped/downloaded
			this.skipBytes = this.startOffset;
			doHttpRequest();

		} catch (Throwable t) {
			// For a ConnectionException, exception stays null and the listener is notified with
			// null.
			if (t instanceof ConnectionException) {
				AppLog.error("RP-Connection", tag + ".run failed: ConnectionNotFound");
			} else {
				AppLog.error("RP-Connection", tag + ".run failed", t);
				if (t.getMessage() == null) {
					t.toString();
				}
				exception = new Exception(t);
			}
			finish(5);
			notifyFailed(exception);
		}
		AppLog.debug("RP-Connection", tag + ".run() done");
	}

}
