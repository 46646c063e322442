package unnamed;

import com.altarel.util.URL;

import android.content.Context;
import android.net.Uri;

import com.zaldevel.ndkplayer.HXFFMPEGConstants;
import com.zaldevel.ndkplayer.HXFFMpegAVMeta;
import com.zaldevel.ndkplayer.HXFFMpegAVPacket;
import com.zaldevel.ndkplayer.HelixFileParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public final class RtspProxy extends Thread
{	
	/**
	 * Shared server. getServer replaces it once it has stopped; access goes through the class lock
	 * in getServer and getRunningServer.
	 */
	private static RtspProxy instance;
	
	/**
	 * Context from the latest non-null getServer argument; a null argument never clears it.
	 */
	static Context context;
	
	/**
	 * Wall-clock time of the most recent getServer call.
	 */
	static long lastAccessMillis;
	
	/**
	 * Two rows of three sampling rates in Hz; each entry in row 0 is half the entry below it in
	 * row 1, e.g. 22050 = 44100 / 2.
	 */
	public static final int[][] samplingRates = new int[][]
	     {{22050, 24000, 16000},
	      {44100, 48000, 32000}};
	
	/**
	 * Two rows of sixteen bit-rate entries, each row starting and ending with 0 and rising
	 * strictly from index 1 to 14.
	 */
	public static final int[][] bitRates = new int[][]
	     {{ 0,  8,  16,  24,  32,  40,  48,  56,  64,  80,  96, 112, 128, 144, 160, 0},
	      { 0, 32,  40,  48,  56,  64,  80,  96, 112, 128, 160, 192, 224, 256, 320, 0}};

	static final String[] sessionPrefixes = {"HLS-", "RTSP-", "LOCAL-"};

	static int basePort = 20000;

	/**
	 * Read through getClientCount, hasClients, isServing and countClients, which all report this
	 * single static value.
	 */
	static int clientCount = 0;

	/**
	 * Pause in milliseconds that writeMessage inserts inside a SETUP request, after the Transport
	 * value and before its CRLF; zero or less turns the pause off through hasDelay.
	 */
	private static int delayMillis = 1000;
	
	// Default value: false
	private static boolean wildcardControl = false;

	// Default value: true
	private static boolean flushOnTransport = true;

	private static boolean prerollDisabled = false;
	private static boolean autoStart = true;

	// Default value: true
	private static boolean tcpInterleave = true;
	
	// Default value: 44
	private static int bufferSize = 44;
	
	// Default value: false
	private static boolean debugHeaders = false;
	
	// Default value: true
	private static boolean allowOverride = true;
	
	/**
	 * Values 2 and 3 make isStreamingMode return true; 1 and any other value give false.
	 */
	private static int transportMode = 1;
	
	public static boolean loggingEnabled = false;

	/**
	 * Overwritten by each reserveResource call, so it holds the target of the most recently
	 * reserved stream for all sessions.
	 */
	public static String targetUrl = null;
	/**
	 * Media objects shared with buildSdp, which reads avMeta to pick the video codec lines and
	 * fileParser for profile and config values.
	 */
	public static HelixFileParser fileParser = null;
	public static HXFFMpegAVPacket avPacket = null;
	public static HXFFMpegAVMeta avMeta = null;
	
	/**
	 * Listening socket that run accepts from; its local port is the port in every proxy URL.
	 */
	private final ServerSocketConnection serverConnection;
	
	/**
	 * Read only through the synchronized isStopped; both the accept loop and getServer decide on
	 * it.
	 */
	private boolean stopped = false;
	
	/**
	 * Reserved streams keyed by generated id; findResource and releaseResource look up by the last
	 * path segment of a URL.
	 */
	private final Hashtable<String, RtspSession> resources;
	
	/**
	 * Workers registered through addWorker; releaseResource removes those whose mapping host
	 * equals the released session's host.
	 */
	private final ArrayList<RtspProxySession> workers;

	/**
	 * Port the listening socket was bound to; reserveResource builds every proxy URL from it.
	 */
	private final int localPort;


	/* ----------------------- */
	/* Public static functions */
	/* ----------------------- */
	
	public static int getClientCount()
	{
		return RtspProxy.clientCount;
	}
	
	/**
	 * Creates a new server, which starts its accept thread, when there is none or the last one has
	 * stopped; otherwise it returns the same instance. The class lock keeps two concurrent callers
	 * from creating two servers.
	 */
	public static synchronized RtspProxy getServer(Context c)
	throws IOException
	{
		if (instance == null || instance.isStopped()) {
			instance = new RtspProxy();
		}
		
		if (c != null) {
			context = c;
		}
		
		lastAccessMillis = System.currentTimeMillis();
		AppLog.debug("RP-RTSPProxy", "RtspProxy.getServer : currenttime " + lastAccessMillis);
		return instance;
	}
	
	// Returns the running server, or null if there is none.
	public static synchronized RtspProxy getRunningServer()
	{
		final RtspProxy server = instance;
		return server == null || server.isStopped() ? null : server;
	}
	
	
	/* -------------------- */
	/* Private constructors */
	/* -------------------- */
	
	private RtspProxy()
	throws IOException
	{
		// start() is the last step of the constructor, so the accept thread only runs after every
		// final field is assigned.
		super("RTSPProxyThread");
		GenericConnection gc = null;
		
		try {
			// Opens a listening socket with no port. If that throws, it retries with port 0, which
			// lets the system pick any free port.
			gc = Connector2.open("socket://:");
		}
		catch (Exception e) {
			gc = Connector2.open("socket://:0");
		}
		
		try {
			// Both the cast and the port query can fail. Either way the opened connection is
			// stopped quietly before the exception is rethrown, so the socket is not left open.
			serverConnection = (ServerSocketConnection) gc;
			localPort = serverConnection.getLocalPort();
		}
		catch (IOException e) {
			MiscUtils.stopQuietly(gc);
			throw e;
		}
		catch (RuntimeException e) {
			MiscUtils.stopQuietly(gc);
			throw e;
		}
		
		// Both collections exist before start(), so the accept thread and callers never see them
		// as null.
		resources = new Hashtable<String, RtspSession>();
		workers = new ArrayList<RtspProxySession>();
		
		// Start proxy thread.
		start();
	}

	
	static boolean isStreamingMode()
	{
		boolean streamingMode = false;
		
		switch (getTransportMode()) {
		
		case 2:
		case 3:
			
			streamingMode = true;
			break;

		default :
			streamingMode = false;
		}
		
		return streamingMode;
	}
	
	/**
	 * Builds a message from a start line that has already been read, plus the headers and body
	 * still on the stream. The first two space-separated words become tokens 0 and 1, and the
	 * remaining words are rejoined with single spaces as token 2. For example, 'RTSP/1.0 455
	 * Method Not Valid in This State' gives three tokens, the last one the full phrase.
	 */
	private static RtspMessage parseRequest(final InputStream is, final String start)
	throws IOException
	{
		final RtspMessage req = new RtspMessage();

		ArrayList<String> strings = MiscUtils.split(start, ' ');

		// Takes at most two leading words. A line with fewer than two words leaves fewer than
		// three tokens, and the check below throws.
		for (int i = 1; i <= 2; i++) {
			if (strings.size() > 0) {
				final String string = strings.get(0);
				req.tokens.add(string);
				strings.remove(0);
			}
		}

		// The third token starts after the second space.
		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < strings.size(); i++) {
			if (sb.length() > 0) {
				sb.append(' ');
			}

			final String string = strings.get(i);
			sb.append(string);
		}

		req.tokens.add(sb.toString());

		if (req.tokens.size() != 3) {
			throw new IOException("RTSP message start-line must contain exactly 3 parts");
		}

		req.headers = parseHeaders(is);

		// parseHeaders stores names in lowercase, so the lookup must be lowercase. A non-numeric
		// value throws NumberFormatException; a zero or negative length reads no body.
		final String cls = req.headers.get("Content-Length".toLowerCase());

		if (cls != null) {
			final int cl = Integer.parseInt(cls);

			if (cl > 0) {
				req.body = readBody(is, cl);
			}
		}

		return req;
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 8192, e.g. 20000 bytes as 8192, 8192 and
	 * 3616. A short read throws instead of returning partial content.
	 */
	private static byte[] readBody(final InputStream is, final int length)
	throws IOException
	{
		final byte[] buf = new byte[Math.min(length, 8192)];
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
		int remaining = length;

		while (remaining > 0) {
			final int chunk = Math.min(remaining, buf.length);
			final int actual = readFully(is, buf, 0, chunk);

			if (actual != chunk) {
				throw new IOException("Premature end of input");
			}

			bos.write(buf, 0, actual);
			remaining -= actual;
		}

		return bos.toByteArray();
	}
	
	/**
	 * Reads CRLF lines until an empty one. Names are lowercased, a line starting with space or tab
	 * appends to the previous value after one space, and a repeated name is joined with ', '. End
	 * of stream before the blank line throws.
	 */
	private static Hashtable<String, String> parseHeaders(final InputStream is)
	throws IOException
	{
		final Hashtable<String, String> headers = new Hashtable<String, String>();
		String key = null;

		while (true) {
			// false here, so a '$' at the start of a header line is ordinary text, not an
			// interleaved frame marker.
			final OptionValue result = readLine(is, false);
			final String line = result == null ? null : result.value;

			if (line == null) {
				throw new IOException("Message header not terminated");
			}
			else if (line.length() == 0) {
				break;
			}
			
			final char firstChar = line.charAt(0);

			if (firstChar == ' ' || firstChar == '\t') {
				// Value folding.

				if (key == null) {
					throw new IOException("There is no request header line to be continued");
				}
				
				final String prevValue = headers.get(key);
				headers.put(key, prevValue + " " + line.trim());
			}
			else {
				final int index = line.indexOf(':');

				if (index < 0) {
					throw new IOException("Request header line does not contain colon");
				}

				key = line.substring(0, index).toLowerCase();
				String value = line.substring(index + 1).trim();

				final String prevValue = headers.get(key);
				
				// Repeated headers are combined into one comma-separated value.
				if (prevValue != null) {
					value = prevValue + ", " + value;
				}

				headers.put(key, value);
			}
		}
		
		return headers;
	}
	
	/**
	 * Every generated SDP line ends in CRLF.
	 */
	private static void writeLine(final ByteBuilder bb, final String line)
	{
		bb.writeString(line);
		bb.writeByte('\r');
		bb.writeByte('\n');
	}

	
	synchronized void addWorker(final RtspProxySession worker)
	{
		// Add the worker to the list of workers.
		workers.add(worker);
	}
	
	/**
	 * Removes the session for the URL's last path segment, then shuts down every worker whose
	 * mapping host equals the session host. In fastMode the join is skipped, so a worker may still
	 * be running after it leaves the list. A null URL or an unknown segment does nothing.
	 */
	private synchronized void releaseResource(final String proxyURL, final boolean fastMode)
	{
		AppLog.info("RP-RTSPProxy", "Shuting down resource: fastMode=" + fastMode +
			", proxyURL=[" + proxyURL + "]");

		if (proxyURL != null) {
			final String path  = RtspSession.lastPathSegment(proxyURL);
			
			// Get the resource from the session table.
			final RtspSession session = resources.get(path);

			if (session != null) {
				// Remove the session id from the session table.
				resources.remove(path);
				
				// Is there a worker thread for the host of the resource?
				RtspProxySession worker = null;
				
				// findWorker returns the first match on each pass. Removing that match lets the
				// next pass reach the following one, so the loop ends only when no worker for the
				// host remains.
				while ((worker = findWorker(session.host)) != null) {
					// Terminate the worker thread.
					worker.shutdown();

					if (!fastMode) {
						try {
							// Wait until the worker thread is dead.
							worker.join();
						}
						catch (InterruptedException e) {
							// An interrupt during join is ignored, and the worker is still removed
							// from the list.
							MiscUtils.doNothing();
						}
					}
					
					// Remove the worker that has finished.
					removeWorker(worker);
				}
			}
		}
	}

	public static boolean isWildcardControl() {
		return wildcardControl;
	}
	
	public static boolean isFlushOnTransport() {
		return flushOnTransport;
	}
	
	public static boolean isPrerollDisabled() {
		return prerollDisabled;
	}

	public static boolean isAutoStart() {
		return autoStart;
	}
	
	public static boolean isTcpInterleave() {
		return tcpInterleave;
	}
	
	public static int getBufferSize() {
		return bufferSize;
	}
	
	public static int getTransportMode() {
		return transportMode;
	}
	
	static boolean hasClients() {
		return getClientCount() > 0;
	}
	
	static boolean isServing() {
		return hasClients();
	}
	
	static int countClients() {
		return getClientCount();
	}
	
	static boolean hasDelay() {
		return getDelayMillis() > 0;
	}
	
	public static int getDelayMillis() {
		return delayMillis;
	}
	
	public static boolean isDebugHeaders() {
		return debugHeaders;
	}
	
	public static boolean isAllowOverride() {
		return allowOverride;
	}
	
	public synchronized String reserveResource(final String streamURL, final int ssrc, 
			final StreamSource source, final  Hashtable<String, String> initialResponseHeaders ) throws MalformedURLException {
		// The id is the table key here, while later lookups key by a URL's last path segment.
		final String id = RtspSession.generateId(ssrc);
		final String proxyURL = RtspSession.buildRtspUrl("127.0.0.1", localPort, id);
			
		final URL url = new URL(streamURL);
		if (streamURL.startsWith("http") || streamURL.startsWith("https")) {
			targetUrl = url.toString();
		} else {
			// Uri.decode turns percent escapes back into characters.
			targetUrl = Uri.decode(url.getPath());
		}
		
		if (targetUrl == null || targetUrl.length() ==0) {
			throw new MalformedURLException("targetURL is malformaed URL : " + streamURL + ", mTargetUrl :" + targetUrl);
		}
		
		// if there is no port specified in url, use default RTSP port.
		int port = url.getPort();
		if (port < 0) {
			// 554 is the standard RTSP port, used when the URL names none.
			port = 554;
		}
		
		final RtspSession session = new RtspSession(proxyURL, targetUrl, ssrc, url.getHost(), port, source, initialResponseHeaders);
		// A session stored earlier under the same id is replaced.
		resources.put(id, session);
		
		AppLog.info("RP-RTSPProxy", "Reserved resource: proxyURL=[" + proxyURL + "], mTargetUrl=[" + targetUrl + "]");

		if (initialResponseHeaders != null) {
			AppLog.info("RP-RTSPProxy", "Initial response headers: " + initialResponseHeaders);
		} else {
			AppLog.info("RP-RTSPProxy", "No initial response headers.");
		}

		return proxyURL;
	}
	
	/**
	 * Passes fastMode false, so this waits for each matching worker thread to end.
	 */
	public synchronized void release(final String proxyURL)
	{
		releaseResource(proxyURL, false);
	}

	public synchronized boolean isStopped()
	{
		return stopped;
	}
	
	
	/**
	 * Accept loop that gives each connection its own worker thread. An accept error is swallowed
	 * and the loop tries again, unless the server has stopped, in which case it exits.
	 */
	@Override
	public void run()
	{
		while (!isStopped()) {
			try {
				final SocketConnection sc = (SocketConnection) serverConnection.accept();
				
				// Start a worker thread.
				final RtspProxySession worker = new RtspProxySession(this, sc);
				
				AppLog.debug("RP-RTSPProxy", "Starting thread=[" + worker + "]");
				worker.start();
			}
			catch (Exception e) {
				if (isStopped()) {
					break;
				}
			}
		}
	}
	
	/**
	 * Gives null when no stream is stored under the URL's last path segment.
	 */
	synchronized RtspSession findResource(final String resourceURL)
	{
		final String path  = RtspSession.lastPathSegment(resourceURL);
		
		// Get resource
		return resources.get(path);
	}
	
	/**
	 * Maps the status codes this proxy sends to their RTSP reason phrases. Any other code gets a
	 * placeholder phrase instead of an error.
	 */
	private static String reasonPhrase(final int statusCode)
	{
		String phrase;
		
		switch (statusCode) {
		
		case 200:
			phrase = "OK";
			break;
			
		case 404:
			phrase = "Not Found";
			break;
			
		case 455:
			phrase = "Method Not Valid in This State";
			break;
			
		case 461:
			phrase = "Unsupported Transport";
			break;
			
		case 500:
			phrase = "Internal Server Error";
			break;
			
		case 501:
			phrase = "Not Implemented";
			break;
		
		default:
			phrase = "ReasonPhraseNotImplementedForStatusCode";
		}
		
		return phrase;
	}
	
	/**
	 * Formats NPT time from long to string.
	 * 
	 * @param ms Milliseconds.
	 * 
	 * @return Time formatted as sec.ms.
	 */
	static String formatNptTime(final long ms)
	{
		// Splits the time into whole seconds and a zero-padded three-digit millisecond part: 5
		// gives '0.005', 62050 gives '62.050' and 1234 gives '1.234'.
		final StringBuffer sb = new StringBuffer();
		final long seconds = ms / 1000L;
		sb.append(seconds).append(".");
		final long millis = ms - seconds * 1000L;
		
		if (millis < 10) {
			sb.append("00");
		}
		else if (millis < 100) {
			sb.append("0");
		}
		
		sb.append(millis);
		
		return sb.toString();
	}
		
	private synchronized void removeWorker(final RtspProxySession worker)
	{
		workers.remove(worker);
	}
	
	/**
	 * Linear scan that returns the first worker whose mapping host equals host, or null when none
	 * does.
	 */
	private synchronized RtspProxySession findWorker(final String host)
	{
		RtspProxySession worker = null;
		
		// Find the worker associated with the host name.
		for (int i = 0; i < workers.size(); i++) {
			final RtspProxySession w = workers.get(i);
			
			if (w.mapping.host.equals(host)) {
				worker = w;
				break;
			}
		}
		
		return worker;
	}
	
	/**
	 * Writes an interleaved frame: '$', one channel byte, a big-endian 16-bit length and then the
	 * payload. For example, a length of 1400 is sent as 0x05 0x78. The flush pushes each frame out
	 * at once.
	 */
	static void writeRtpPacket(final OutputStream os, final RtpPacket packet)
	throws IOException
	{
		os.write('$');
		os.write(packet.getInterleavedChannel());
		
		final int length = packet.getLength();
		
		if (length <= 0) {
			throw new IOException("Unsupported RTP packet length: " + length +" bytes");
		}
		
		os.write(length >> 8);
		os.write(length & 0xff);
		
		os.write(packet.getData(), 0, packet.getLength());
		os.flush();
	}
	
	/**
	 * Buffers the start line, then each header as its canonical name, ': ', value and CRLF, then a
	 * blank line and the optional body, and writes it all with one flush. Headers come out in
	 * Hashtable enumeration order, not insertion order.
	 */
	static void writeMessage(final OutputStream os, final RtspMessage msg)
	throws IOException
	{
		final byte[] CRLF = MiscUtils.toBytes("\r\n");
		final ByteBuilder bb = new ByteBuilder();

		bb.writeString(msg.getFirstLine());
		bb.writeBytes(CRLF);

		if (!msg.headers.isEmpty()) {
			final Enumeration e = msg.headers.keys();

			while (e.hasMoreElements()) {
				final String key = (String) e.nextElement();

				bb.writeString(canonicalHeaderName(key));
				bb.writeString(": ");
				bb.writeString(msg.headers.get(key));
				
				// For a SETUP request with a delay set, everything through the Transport value is
				// sent and flushed first. The thread then sleeps, and that header's CRLF and the
				// remaining headers follow after the pause.
				if (key.equalsIgnoreCase("transport") && msg.isSetupRequest() && hasDelay()) {
					final int delay = getDelayMillis();
					AppLog.debug("RP-RTSPProxy", "Flushing transport header without line terminator.");
					bb.writeTo(os);
					// Emptying the buffer keeps the bytes already flushed from being written again
					// by the final writeTo.
					bb.reset();
					os.flush();
					AppLog.debug("RP-RTSPProxy", "Sleeping " + delay + " msecs for RTSP SETUP delay.");
					MiscUtils.sleep(delay);
					AppLog.debug("RP-RTSPProxy", "Sending the rest of SETUP request message.");
				}
				
				bb.writeBytes(CRLF);
			}
		}

		bb.writeBytes(CRLF);

		if (msg.body != null) {
			bb.writeBytes(msg.body);
		}
		
		bb.writeTo(os);
		os.flush();
	}
	
	
	/**
	 * Generates the session description for a local stream: fixed session lines, a range from
	 * duration, a session control attribute, and then one media block per track. A video block is
	 * written when config.port is positive and an audio block when config.packetCount is positive.
	 * In the video block rtcpPort is the payload type and port the stream id.
	 */
	static byte[] buildSdp(final SessionConfig config, final long duration,
			final String timestamp, String controlUrl)
	{
		final ByteBuilder bb = new ByteBuilder();
		
		// Protocol Version
		writeLine(bb, "v=0");
		
		// Origin
		writeLine(bb, "o=- " + timestamp + " " + timestamp + " IN IP4 127.0.0.1");
		writeLine(bb, "s= ");
		writeLine(bb, "i=<No author> <No copyright>");
		writeLine(bb, "c=IN IP4 0.0.0.0");
		writeLine(bb, "t=0 0");

		// A negative duration leaves the range open-ended. For example, 62050 gives
		// 'a=range:npt=0.000-62.050'.
		if (duration >= 0L) {
			writeLine(bb, "a=range:npt=0.000-" + formatNptTime(duration));
		}
		else {
			writeLine(bb, "a=range:npt=0.000-");
		}
		
		String trackPrefix = null;
		
		// With wildcard control, the session control is '*' and track controls are bare
		// 'streamid=N'. Otherwise each track control is controlUrl + '/streamid=N'.
		if (isWildcardControl()) {
			controlUrl = "*";
			trackPrefix = "";
		}
		else {
			trackPrefix = controlUrl + "/";
		}
		
		writeLine(bb, "a=control:" + controlUrl);
		
		if (config.port > 0) {
			// MPEG-4 video unless the video codec is H.264 (id 28).
			if (avMeta != null && avMeta.mVideoCodecId != 28) {
				writeLine(bb, "m=video 0 RTP/AVP " + config.rtcpPort);
				writeLine(bb, "a=control:" + trackPrefix + formatStreamId(config.port));
				writeLine(bb, "a=rtpmap:" + config.rtcpPort + " MP4V-ES/" + config.clockRate);
				writeLine(bb, "a=Preroll:Integer;1000");			
				// Reached only with a non-null avMeta, and it reads fileParser for the profile
				// level and extra data, so fileParser must be set here.
				writeLine(bb, "a=fmtp:" + config.rtcpPort + " profile-level-id="
						+ fileParser.getMpeg4ProfileLevel(HXFFMPEGConstants.AVMEDIA_TYPE_VIDEO) + ";config=" + fileParser.getExtraData(HXFFMPEGConstants.AVMEDIA_TYPE_VIDEO));
			}
			else {
				// Also taken when avMeta is null. channels fills packetization-mode; payloadName
				// and encodingName add profile-level-id and sprop-parameter-sets only when
				// non-empty.
				writeLine(bb, "m=video 0 RTP/AVP " + config.rtcpPort);
				writeLine(bb, "a=control:" + trackPrefix + formatStreamId(config.port));
				writeLine(bb, "a=rtpmap:" + config.rtcpPort + " H264/" + config.clockRate);
				writeLine(bb, "a=Preroll:Integer;1000");
				StringBuffer fmtp = new StringBuffer();

				fmtp.append("a=fmtp:");
				fmtp.append(config.rtcpPort);

				fmtp.append(" packetization-mode=");
				fmtp.append(config.channels);
				
				if (config.payloadName.length() > 0) {
					fmtp.append("; profile-level-id=");
					fmtp.append(config.payloadName);
				}
				
				if (config.encodingName.length() > 0) {
					fmtp.append("; sprop-parameter-sets=");
					fmtp.append(config.encodingName);
				}

				writeLine(bb, fmtp.toString());
			}
		}
		// The audio block uses byteCount as the payload type and packetCount as the stream id.
		// audioRate and version fill the rtpmap clock-rate and encoding-parameter slots. config,
		// object, profile-level-id and SBR-enabled come from host, sequence, timestamp and
		// sessionName, each only when set.
		if (config.packetCount > 0) {
			writeLine(bb, "m=audio 0 RTP/AVP " + config.byteCount);
			writeLine(bb, "a=control:" + trackPrefix + formatStreamId(config.packetCount));	
			writeLine(bb, "a=rtpmap:" + config.byteCount + " MP4A-LATM/" + config.audioRate + "/" + config.version);
			writeLine(bb, "a=Preroll:Integer;1000");
			StringBuffer fmtp = new StringBuffer();

			fmtp.append("a=fmtp:");
			fmtp.append(config.byteCount);

			fmtp.append(" cpresent=");
			
			fmtp.append(config.flags);
			
			if (config.host.length() > 0) {
				fmtp.append("; config=");
				fmtp.append(config.host);
			}
			
			if (config.sequence > 0) {
				fmtp.append("; object=");
				fmtp.append(config.sequence);
			}
			
			if (config.timestamp != 0) {
				fmtp.append("; profile-level-id=");
				fmtp.append(config.timestamp);
			}
			
			if (config.sessionName.length() > 0) {
				fmtp.append("; SBR-enabled=");
				fmtp.append(config.sessionName);
			}
	

			writeLine(bb, fmtp.toString());
		}
		
		return bb.toByteArray();
	}
	
	
	/**
	 * Uses the same conditions and order as buildSdp: video first (index 2), then audio (index 1),
	 * each named like its a=control suffix, e.g. 'streamid=1'. A null config gives null, not an
	 * empty list.
	 */
	static ArrayList<TrackInfo> toTracks(final SessionConfig config)
	{
		ArrayList<TrackInfo> ret = null;
		
		if (config != null) {
			ret = new ArrayList<TrackInfo>();

			if (config.port > 0) {
				final TrackInfo track = new TrackInfo();
				
				track.index = 2;
				track.trackType = config.rtcpPort;
				track.name = formatStreamId(config.port);
				ret.add(track);
			}
			
			if (config.packetCount > 0) {
				final TrackInfo track = new TrackInfo();
				
				track.index = 1;
				track.trackType = config.byteCount;
				track.name = formatStreamId(config.packetCount);
				ret.add(track);
			}
		}

		return ret;
	}
	private static String formatStreamId(int streamid) {
		return "streamid=" + Integer.toString(streamid);
	}
	
	/**
	 * Keeps the candidates whose isValid is true, in their original order; null input yields an
	 * empty list.
	 */
	static ArrayList<TransportCandidate> filterTransports(final ArrayList<TransportCandidate> candidates)
	{
		final ArrayList<TransportCandidate> valid = new ArrayList<TransportCandidate>();
		
		if (candidates != null) {
			for (int i = 0; i < candidates.size(); i++) {
				final TransportCandidate tc = candidates.get(i);
				
				if (tc.isValid()) {
					valid.add(tc);
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Builds one TrackInfo per m= line. Video sets index 2, audio sets index 1, and the word after
	 * 'RTP/AVP' becomes trackType, e.g. 'm=audio 0 RTP/AVP 97' gives index 1 and type 97. A null
	 * sdp gives null.
	 */
	static ArrayList<TrackInfo> parseSdpTracks(final byte[] sdp)
	{
		ArrayList<TrackInfo> tracks = null;

		if (sdp != null) {
			// Split lines.
			tracks = new ArrayList<TrackInfo>();
			TrackInfo track = null;

			final String text = new String(sdp);
			
			final ArrayList<String> lines = MiscUtils.split(text, '\n');
			
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				
				// Remove line separators.
				line = line.replaceAll("\r", "");
				line = line.replaceAll("\n", "");

				AppLog.debug("RP-RTSPProxy", line);
				
				// Media description?
				if (line.startsWith("m=")) {
					track = new TrackInfo();
					tracks.add(track);
					
					ArrayList<String> words = MiscUtils.split(line, ' ');
				
					if (words.size() >= 1) {
						if (words.get(0).equals("m=video")) {
							track.index = 2;
						}
						else if (line.startsWith("m=audio")) {
							track.index = 1;
						}
					}
					
					if (words.size() >= 4) {
						if (words.get(2).equals("RTP/AVP")) {
							// A non-numeric payload type throws NumberFormatException out of this
							// method.
							track.trackType = Integer.parseInt(words.get(3));
						}
					}
				}
				else if (line.startsWith("a=control") && track != null) {
					// The name is set only when the line splits on ':' into exactly two parts,
					// e.g. 'a=control:streamid=1' names the current track 'streamid=1'. Control
					// lines before any m= line are skipped.
					ArrayList<String> words = MiscUtils.split(line, ':');
					
					if (words.size() == 2) {						
						track.name = words.get(1);
					}
				}
			}
		}

		return tracks;
	}

	/**
	 * Replaces control URL and origin.
	 */
	static byte[] rewriteSdp(final byte[] sdp, final RtspSession session)
	{
		byte[] ret = null;
		
		if (sdp == null) {
			ret = null;
		}
		else {
			ByteBuilder bb = new ByteBuilder();
			final String text = new String(sdp);
			final ArrayList<String> lines = MiscUtils.split(text, '\n');
		
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				
				// Remove line separators.
				line = line.replaceAll("\r", "");
				line = line.replaceAll("\n", "");

				// Rewrite o field.
				if (line.startsWith("o=")) {
					AppLog.debug("RP-RTSPProxy", "Original SDP origin=[" + line + "]");
					line = rewriteOrigin(line);
					AppLog.debug("RP-RTSPProxy", "New SDP origin=[" + line + "]");
				}
				else if (line.startsWith("a=control:")) {
					AppLog.debug("RP-RTSPProxy", "Original control URL=[" + line + "]");
					line = replaceAllOccurrences(line, session.path, session.host);
					AppLog.debug("RP-RTSPProxy", "New control URL=[" + line + "]");
				}

				bb.writeString(line);
				
				// No separator goes after the last piece, so the output ends where the input's
				// last line ends.
				if (i != lines.size() - 1) {
					bb.writeByte('\r');
					bb.writeByte('\n');
				}
			}
			
			ret  = bb.toByteArray();
		}
		
		return ret;
	}
	
	
	private static String rewriteOrigin(final String f) {
		String field = f;
		final int index = field.indexOf("IP4");

		if (index >= 0) {
			field = field.substring(0, index + 4) + "127.0.0.1";
		}

		return field;
	}
	
	/**
	 * A delimiter at index 0, or no delimiter, returns the whole string: ('a;b', ';') gives 'a'
	 * but (';b', ';') gives ';b'.
	 */
	static String substringBefore(final String s, final String delimiter) {
		final int index = s.indexOf(delimiter);
		return index > 0 ? s.substring(0, index) : s;
	}
	
	/**
	 * Each pass searches again from the start of the string, so replacement must not contain
	 * substring.
	 */
	static String replaceAllOccurrences(final String s,
			final String substring, final String replacement) {
		final StringBuilder sb = new StringBuilder(s);
		int index;

		while ((index = sb.indexOf(substring)) >= 0) {
			sb.replace(index, index + substring.length(), replacement);
		}

		return sb.toString();
	}
	
	static RtspMessage copyMessage(final RtspMessage msg) {
		final RtspMessage copy = new RtspMessage();
		copy.copyFrom(msg);
		return copy;
	}
	
	/**
	 * The response holds only the status line and the request's CSeq, which pairs it with its
	 * request.
	 */
	static RtspMessage createResponse(final RtspMessage request, final int statusCode) {
		final RtspMessage response = new RtspMessage();
		response.setStatusLine(statusCode, reasonPhrase(statusCode));
		response.copyHeader("cseq", request);
		return response;
	}
	
	/**
	 * Turns each comma-separated entry into one candidate, in order; blank entries are skipped.
	 */
	static ArrayList<TransportCandidate> parseTransportList(final String value) {
		final ArrayList<TransportCandidate> ret = new ArrayList<TransportCandidate>();
		final ArrayList<String> sa = MiscUtils.split(value, ',');

		if (sa != null) {
			for (int i = 0; i < sa.size(); i++) {
				final String transport = sa.get(i).trim(); // Remove spaces.

				if (transport.length() > 0) {
					ret.add(parseTransport(transport));
				}
			}
		}

		return ret;
	}
	
	/**
	 * Reads the ';'-separated settings from left to right. Port, interleaved, source and unicast
	 * settings are kept only if isUdp or isTcp holds at the moment they are read. The protocol
	 * setting sets type: 'RTP/AVP/TCP' gives 2, 'RTP/AVP/UDP' or plain 'RTP/AVP' gives 1, and any
	 * setting containing HLS gives 3.
	 */
	private static TransportCandidate parseTransport(final String transport) {
		final TransportCandidate tc = new TransportCandidate();
		final ArrayList<String> strings = MiscUtils.split(transport, ';');
		final int size = strings.size();

		// For each setting in transport.
		for (int i = 0; i < size; i++) {
			// Each setting is formated like: name=value.
			final String setting = strings.get(i);

			final ArrayList<String> settingStrings = splitKeyValue(setting);

			if (settingStrings.size() == 2) {
				final String key = settingStrings.get(0);
				final String val = settingStrings.get(1);

				if (key.equalsIgnoreCase("client_port")) {
					if (tc.isUdp()) {
						tc.clientPorts = parsePortRange(val);
					}
				}
				else if (key.equalsIgnoreCase("server_port")) {
					if (tc.isUdp()) {
						tc.serverPorts = parsePortRange(val);
					}
				}
				else if (key.equalsIgnoreCase("interleaved")) {
					if (tc.isTcp()) {
						tc.interleavedChannels = parsePortRange(val);
					}
				}
				else if (key.equalsIgnoreCase("source")) {
					if (tc.isUdp()) {
						tc.source = val;
					}
				}
			}
			else if (setting.equalsIgnoreCase("unicast")) {
				if (tc.isUdp() || tc.isTcp()) {
					tc.unicast = true;
				}
			}
			else if (setting.contains("RTP/AVP")) {
				// TCP is tested before UDP, so a setting naming both gives type 2.
				if (setting.contains("TCP")) {
					tc.type = 2;
				}
				else if (setting.contains("UDP")) {
					tc.type = 1;
				}
				else if (setting.endsWith("RTP/AVP")) {
					tc.type = 1;
				}
			}
			else if (setting.contains("HLS") ) {
				tc.type = 3;
			}
		}

		return tc;
	}
	
	/**
	 * Converts 'npt=start-end' in seconds to milliseconds, e.g. 'npt=1.5-10' gives 1500 and 10000.
	 * An open end such as 'npt=2-' leaves end unset. Another key gives null. A parse error is
	 * swallowed and returns the range as far as it was filled.
	 */
	static TimeRange parseNptRange(final String value) {
		TimeRange range = null;

		try {
			final ArrayList<String> strings = splitKeyValue(value);
			
			if (strings.size() == 2 &&
				strings.get(0).equalsIgnoreCase("npt")) {
				range = new TimeRange();

				final ArrayList<String> timestamps = MiscUtils.split(strings.get(1), '-');

				if (timestamps.size() > 0) {
					final float begin = Float.parseFloat(timestamps.get(0).trim());
					range.start = (int) (begin * 1000);
				}

				if (timestamps.size() > 1) {
					final String string = timestamps.get(1).trim();

					if (string.length() > 0) {
						final float end = Float.parseFloat(string);
						range.end = (int) (end * 1000);
					}
				}
			}
		}
		catch (Exception e) {
		}
		
		return range;
	}

	/**
	 * Reads url, seq and rtptime from ';'-separated key=value pairs, and for url also keeps its
	 * last path segment as path. Unknown keys are ignored, and a non-numeric seq or rtptime throws
	 * NumberFormatException. Commas are not separators here.
	 */
	static RtpInfo parseRtpInfo(final String value) {
		final RtpInfo ret = new RtpInfo();
		
		// Split by ";".
		final ArrayList<String> sa = MiscUtils.split(value, ';');
		
		// For each segment.
		for (int i = 0; i < sa.size(); i++) {
			final ArrayList<String> settingStrings = splitKeyValue(sa.get(i));

			if (settingStrings.size() == 2) {
				final String key = settingStrings.get(0);
				final String val = settingStrings.get(1);
				
				// The resource URL, e.g., "url=xyz"
				if (key.equalsIgnoreCase("url")) {
					ret.url  = val;
					ret.path = lastPathSegment(val);
				}
				// Sequence number, e.g., "seq=1234"
				else if (key.equalsIgnoreCase("seq")) {
					ret.setSeq(Integer.parseInt(val));
				}
				// Timestamp, e.g., "rtptime=5678"
				else if (key.equalsIgnoreCase("rtptime")) {
					ret.setRtpTime(Long.parseLong(val));
				}
			}
		}
		
		// Log received values.
		final StringBuffer sb = new StringBuffer();
		
		sb.append("Received RTPInfo")
			.append(": streamId=[").append(ret.path).append("]");
		
		if (ret.hasSeq) {
			sb.append(", sequenceNumber=[").append(ret.seq).append("]");
		}
		
		if (ret.hasRtpTime) {
			sb.append(", timestamp=[").append(ret.rtpTime).append("]");
		}
		
		AppLog.debug("RP-RTSPProxy", sb.toString());
				
		return ret;
	}


	static String lastPathSegment(final String url) {
		final int index = url.lastIndexOf('/');

		if (index > 0 && index + 1 < url.length()) {
			return url.substring(index + 1);
		}
		else {
			return null;
		}
	}
	
	/**
	 * CSeq gets its fixed mixed case. Otherwise the first character and each character after '-'
	 * are uppercased, e.g. 'content-length' becomes 'Content-Length', restoring the form that
	 * parseHeaders lowercased.
	 */
	private static String canonicalHeaderName(final String name)
	{
		if (name.equalsIgnoreCase("cseq")) {
			return "CSeq";
		}

		final StringBuffer sb = new StringBuffer();
		boolean capitalize = false;

		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);

			if (i == 0 || capitalize) {
				ch = Character.toUpperCase(ch);
			}

			capitalize = (ch == '-');

			sb.append(ch);
		}

		return sb.toString();
	}
	
	/**
	 * Splits at the first '=', so 'seq=12=3' gives ['seq', '12=3']. A missing key or no '=' gives
	 * an empty list, and an empty value gives one element, so callers check for size 2.
	 */
	private static ArrayList<String> splitKeyValue(final String string)
	{
		final ArrayList<String> strings = new ArrayList<String>();
		int index = string.indexOf('=');

		if (index > 0) {
			strings.add(string.substring(0, index).trim());

			if (index < string.length() - 1) {
				strings.add(string.substring(index + 1).trim());
			}
		}
		
		return strings;
	}
	
	/**
	 * '5000-5001' gives start 5000 and end 5001, and a single number sets only start. Non-numeric
	 * text throws NumberFormatException.
	 */
	private static TimeRange parsePortRange(final String string) {
		final TimeRange range = new TimeRange();
		final ArrayList<String> strings = MiscUtils.split(string, '-');
		
		if (strings.size() > 0) {
			range.start = Integer.parseInt(strings.get(0).trim());
		}
		
		if (strings.size() > 1) {
			range.end = Integer.parseInt(strings.get(1).trim());
		}

		return range;
	}
	
	/**
	 * Stores the value big-endian after bounds and range checks, e.g. 16909060 (0x01020304) writes
	 * the bytes 1, 2, 3, 4.
	 */
	static void writeUint32(final long value, final byte[] b, final int index)
	{
		if (index + 4 > b.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		if (value < 0 || value > 4294967295L) {
			throw new RuntimeException("Long value out of 32-bit range: " + value);
		}

		b[index]     = (byte) ((value >>> 24) & 0xff);
		b[index + 1] = (byte) ((value >>> 16) & 0xff);
		b[index + 2] = (byte) ((value >>> 8) & 0xff);
		b[index + 3] = (byte) (value & 0xff);
	}
	
	/**
	 * Each byte is made unsigned before shifting, so 0xFF adds 255 instead of sign-extending. The
	 * result therefore always lies in 0 to 4294967295.
	 */
	static long readUint32(final byte[] b, final int index)
	{
		if (index + 4 > b.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		final long value =
			(toUnsignedLong(b[index]) << 24) |
			(toUnsignedLong(b[index + 1]) << 16) |
			(toUnsignedLong(b[index + 2]) << 8) |
			toUnsignedLong(b[index + 3]);
		
		if (value < 0 || value > 4294967295L) {
			throw new RuntimeException("Long value out of 32-bit range: " + value);
		}
		
		return value;
	}
	
	/**
	 * Reads one CRLF-terminated line, one char per byte. It returns null on end of stream before
	 * any byte, and throws on end of stream mid-line, a bare CR or a bare LF.
	 */
	private static OptionValue readLine(final InputStream is, boolean allowInterleavedData)
	throws IOException
	{
		final StringBuffer sb = new StringBuffer();
		OptionValue result = null;

		while (true) {
			final int b = is.read();

			if (b == -1) {
				if (sb.length() == 0) {
					result = null;
				}
				else {
					throw new IOException("Premature end of input");
				}
				
				break;
			}

			// '$' is accepted as the frame marker only as the very first byte. The flag is cleared
			// after the first byte, so a later '$' is ordinary text.
			if (allowInterleavedData && b == '$') {
				result = new OptionValue(true);
				break;
			}

			if (b == '\r') {
				final int c = is.read();

				if (c == '\n') {
					result = new OptionValue(sb.toString());
				}
				else {
					throw new IOException("CR not followed by LF. Line:[" + sb.toString() + "]");
				}

				break;
			}

			if (b == '\n') {
				throw new IOException("LF not preceeded by CR. Line:[" + sb.toString() + "]");
			}

			sb.append((char) b);
			allowInterleavedData = false;
		}

		return result;
	}

	/**
	 * Assembles a value from three bit fields. Bits 27 to 29 of the 32-bit word at offset go to
	 * bits 30 to 32, bits 11 to 25 of that word go to bits 15 to 29, and bits 11 to 25 of the word
	 * at offset + 2 become the low 15 bits.
	 */
	static long readDts(final byte[] b, final int offset)
	{
		if (offset + 5 > b.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		final long value = readUint32(b, offset);

		return ((value >>> 27) & 7L) << 30 |
			(((value >>> 11) & 32767L) << 15) |
			(readUint32(b, offset + 2) >>> 11) & 32767L;
	}

	/**
	 * Rebuilds a 33-bit value stored as 3 + 15 + 15 bits, each group followed by one marker bit.
	 * Bits 1 to 3 of byte 0 become bits 30 to 32, and bits 1 to 15 of the 16-bit words at offset +
	 * 1 and offset + 3 become bits 15 to 29 and 0 to 14.
	 */
	static long  readPts(final byte[] b, final int offset)
	{
		if (offset + 5 > b.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		return (((toUnsignedByte(b[offset]) >>> 1) & 7L) << 30) |
			(((readUint16(b, offset + 1) >>> 1) & 32767L) << 15) |
			(readUint16(b, offset + 3) >>> 1) & 32767L;
	}

	/**
	 * Reads the next incoming item, skipping blank lines before the start line; null means the
	 * peer closed. On a response stream a leading '$' means an interleaved RTP frame, read with
	 * the '$' already consumed. Otherwise the line is parsed as an RTSP start line with headers
	 * and body.
	 */
	static MediaKind readMediaKind(final InputStream is, final boolean isResponse)
	throws IOException
	{
		OptionValue result;

		// Skip empty lines before the start-line.
		do {
			result = readLine(is, isResponse);

			if (result == null) {
				AppLog.error("RP-RTSPProxy", "Connection closed by client");
				return null;
			}

			if (isResponse && result.flag) {
				return readRtpPacket(is, false);
			}
		} while (result.value.length() <= 0);
		
		return parseRequest(is, result.value);
	}
	
	/**
	 * Rejects values outside 0 to 255 instead of wrapping them.
	 */
	static byte toByte(final int value) {
		if (value < 0 || value > 255) {
			throw new RuntimeException("Integer value out of 8-bit range: " + value);
		}

		return (byte) (value & 0xff);
	}
	
	/**
	 * Big-endian store, e.g. 1400 writes 0x05 then 0x78.
	 */
	static void writeUint16(final int value, final byte[] b, final int index) {
		if (index + 2 > b.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		if (value < 0 || value > 65535) {
			throw new RuntimeException("Integer value out of 16-bit range: " + value);
		}

		b[index]     = (byte) ((value >>> 8) & 0xff);
		b[index + 1] = (byte) (value & 0xff);
	}
	
	static int readUint16(final byte[] b, final int index) {
		if (index + 2 > b.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		final int value =
			(toUnsignedByte(b[index]) << 8) | toUnsignedByte(b[index + 1]);

		if (value < 0 || value > 65535) {
			throw new RuntimeException("Integer value out of 16-bit range: " + value);
		}
		
		return value;
	}
	
	/**
	 * Uses a fixed 90 kHz clock, i.e. 90 ticks per millisecond, so 1000 ms gives 90000.
	 */
	static long msToRtpClock(final long ms) {
		return 90 * ms;
	}
	
	static long rtpClockToMs(final long rtp) {
		// Integer division drops partial milliseconds, e.g. 179 ticks give 1 ms.
		return rtp / 90;
	}
	
	/**
	 * Maps the signed byte range to 0 to 255, e.g. -1 becomes 255.
	 */
	static int toUnsignedByte(final byte b) {
		return b < 0 ? b + 256 : b;
	}

	private static long toUnsignedLong(final byte b) {
		return b < 0 ? b + 256 : b;
	}
	
	/**
	 * Loops because a single read may return fewer bytes than asked for. The returned count is
	 * below length only if end of stream came first.
	 */
	static int readFully(final InputStream is, final byte[] buf, int offset, int length)
	throws IOException {
		final int requested = length;

		while (length > 0) {
			final int actual = is.read(buf, offset, length);

			if (actual == -1) {
				break;
			}

			length -= actual;
			offset += actual;
		}

		return requested - length;
	}
	
	/**
	 * Reads the channel byte, a big-endian 16-bit length and the payload. End of stream inside the
	 * length bytes makes the length negative, and it throws like a zero length does.
	 */
	private static RtpPacket readRtpPacket(final InputStream is, final boolean skipDollar)
	throws IOException {
		if (skipDollar) {
			final int b = is.read();

			if (b != '$') {
				throw new IOException("Expected RTP packet preamble");
			}
		}

		final int interleavedChannel = is.read();
		final int high = is.read();
		final int low = is.read();
		final int length = (high << 8) | low;

		if (length <= 0) {
			throw new IOException("Unsupported RTP packet length: " + length + " bytes");
		}

		final RtpPacket packet = new RtpPacket(length);

		// A short payload throws instead of returning a partly filled packet.
		if (readFully(is, packet.getData(), 0, length) != length) {
			throw new IOException("Premature end of input");
		}

		packet.setInterleavedChannel(interleavedChannel);

		return packet;
	}

}
