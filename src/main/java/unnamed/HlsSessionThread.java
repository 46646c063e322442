/*
 * Relays one client connection to an HlsClientThread. A SocketReaderThread queues raw request text
 * on clientQueue, and run drains clientQueue and serverQueue in turns of up to 100 ms each. It
 * wakes on clientSignal, which both the socket reader and the client thread notify. The first
 * request binds the session to a resource, registers the session with the server and starts the
 * client thread. Each request is rewritten for the upstream host and queued on the client thread,
 * and the responses come back through serverQueue to be written to the socket. The session stops
 * when either reader stops.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;

class HlsSessionThread extends Thread implements ProxyThread
{
	private InputStream 	clientInput;
	private OutputStream 	clientOutput;
	/**
	 * Filled by clientReader with one string per socket read.
	 */
	private CircularBuffer 	clientQueue;
	private SignalLock 		clientSignal;
	private SocketReaderThread 	clientReader;
	/**
	 * Filled by serverReader with complete response strings to write to the client.
	 */
	private CircularBuffer 	serverQueue;
	private HlsClientThread 	serverReader;
	private HlsProxyServer 	server;
	private ProxyResource	resource;
	private SocketConnection 	socket;
	private boolean 		closed;
	private boolean 		stopRequested;


    public HlsSessionThread(HlsProxyServer proxyServer, SocketConnection clientSocket) 
    {
    	super("HLSSessionThread");

    	clientSignal = new SignalLock();
    	clientQueue = new CircularBuffer();
    	serverQueue = new CircularBuffer();
    	closed = false;
    	stopRequested = false;
    	server = proxyServer;
    	socket = clientSocket;
    }


    /**
     * Handles at least one queued message, then continues until the queue is empty or maxDuration
     * ms have passed, so a burst of requests cannot starve the server queue. A ConnectException
     * propagates to run and ends the session. Any other exception is logged, and the remaining
     * messages wait for the next turn.
     */
    private void processClientQueue(long maxDuration) throws ConnectException
    {
    	long startTime = System.currentTimeMillis();
    	
    	try 
    	{
    		String message;
    		do {
    			message = (String)clientQueue.poll();
    			if (message == null)
    				break;
    			handleClientRequest(message);
    		}
    		while (System.currentTimeMillis() - startTime < maxDuration);
    	}
    	catch (ConnectException e) {
    		throw e;
    	}
    	catch (Exception e) {
    		AppLog.error("RP-Proxy", "Error processing message from client", e);
    	}
    }


    private static void sendMessage(OutputStream clientOutput, String message) throws IOException 
	{
		ByteBuilder byteBuilder = new ByteBuilder();
		byteBuilder.writeString(message);
		byteBuilder.writeTo(clientOutput);
		clientOutput.flush();
	}
    

    private void handleClientRequest(String message) throws IOException
    {
    	AppLog.debug("RP-Proxy", "---------------");
    	AppLog.debug("RP-Proxy", "C->P: Processing client to server request");
    	AppLog.verbose("RP-Proxy", "******************");
    	AppLog.verbose("RP-Proxy", message);
    	AppLog.verbose("RP-Proxy", "******************");
    	String url = extractUrl(message);
    	// The first request binds the session: the extracted key must match a reserved resource,
    	// and only then is the thread registered, so getProxyUrl is non-null for every registered
    	// session.
    	if (resource == null) 
    	{
    		AppLog.verbose("RP-Proxy", "getting resource info.");
    		resource = server.findResource(url);
    		
    		if (resource == null) 
    		{
    			AppLog.error("RP-Proxy", "Invalid proxy URL: " + url);
    			stopRequested = true;
    			throw new IOException("Invalid proxy URL: " + url);
    		}

    		server.registerThread(this);
    		startClientThread();
    	}
    	else if (!url.startsWith(resource.proxyUrl)) 
    	{
    		// A later request whose URL does not start with the bound resource's proxyUrl ends the
    		// session.
    		stopRequested = true;
    		throw new IOException("Invalid proxy URL");
    	}

    	String request = buildServerRequest(message);
    	AppLog.verbose("RP-Proxy", "server request:");
    	AppLog.verbose("RP-Proxy", "******************");
    	AppLog.verbose("RP-Proxy", request);
    	AppLog.verbose("RP-Proxy", "******************");
    	forwardRequest(request);
    }


    private void processServerQueue(long maxDuration) 
    {
    	long startTime = System.currentTimeMillis();
    	try {
    		String message;
    		do 
    		{
    			message = (String)serverQueue.poll();
    			if (message == null)
    				break;
    			
    			handleServerResponse(message);
    		}
    		while (System.currentTimeMillis() - startTime < maxDuration);
    	}
    	catch (Exception e) {
    		AppLog.error("RP-Proxy", "Error processing message from server", e);
    	}
    }


    private void handleServerResponse(String message) 
    {
    	AppLog.debug("RP-Proxy", "---------------");
    	AppLog.debug("RP-Proxy", "S->P: Processing server to client response");
    	AppLog.verbose("RP-Proxy", "******************");
    	AppLog.verbose("RP-Proxy", message);
    	AppLog.verbose("RP-Proxy", "******************");
    	sendToClient(message);
    }


    private void startClientThread() 
    {
    	AppLog.debug("RP-Proxy", "starting HLS client thread");
    	serverReader = new HlsClientThread(resource, serverQueue, clientSignal, server);
    	serverReader.start();
    }


    private void forwardRequest(String request) 
    {
    	try {
    		AppLog.debug("RP-Proxy", "---------------");
    		AppLog.debug("RP-Proxy", "P->S: Forwarding request to server");
    		AppLog.verbose("RP-Proxy", "******************");
    		AppLog.verbose("RP-Proxy", request);
    		AppLog.verbose("RP-Proxy", "******************");

    		serverReader.enqueueRequest(new ProxyRequest(request, resource));
    	}
    	catch (Exception e) {
    		AppLog.error("RP-Proxy", "Error forwarding request to server", e);
    	}
    }


    private void sendToClient(String message) 
    {
    	try {
    		AppLog.debug("RP-Proxy", "---------------");
    		AppLog.debug("RP-Proxy", "P->C: Forwarding message to client");
    		AppLog.verbose("RP-Proxy", "******************");
    		AppLog.verbose("RP-Proxy", message);
    		AppLog.verbose("RP-Proxy", "******************");

    		sendMessage(clientOutput, message);
    	}
    	catch (Exception e) {
    		AppLog.error("RP-Proxy", "Error forwarding RTSP message to client", e);
    	}
    }


    /**
     * Cuts the request at the first " HTTP" and strips "GET /" and ".m3u8". For example, "GET
     * /1-LIVE-42.m3u8 HTTP/1.1" yields "1-LIVE-42", the bare resource key that findResource looks
     * up.
     */
    private String extractUrl(String request) 
    {
    	int i = request.indexOf(" HTTP");
    	
    	String url = request.substring(0, i)
        		.replace("GET /", "")
        		.replace(".m3u8", "")
        		.replace(" HTTP/1.1", "");
    	
    	AppLog.debug("RP-Proxy", "url extracted from request:" + url);
    	
    	return url;
    }


    /**
     * Rewrites the client request for the upstream server. The request line takes the target URL's
     * path and query, so a target with path /live/a.m3u8 and query x=1 gives "GET /live/a.m3u8?x=1
     * HTTP/1.1". The second line is replaced by a Host header from resource.key, whatever that
     * line held, and Accept-Encoding lines are dropped. split discards trailing empty strings, so
     * the blank line that ends the headers is appended again at the end.
     */
    private String buildServerRequest(String request) throws MalformedURLException
    {
    	StringBuilder builder = new StringBuilder();
    	URL url = new URL(resource.targetUrl);
    	String[] lines = request.split("\r\n");
    	lines[0] = ("GET " + url.getPath() + "?" + url.getQuery() + " HTTP/1.1");
    	lines[1] = ("Host: " + resource.key);
    	for (int i = 0; i < lines.length; i++) {
    		if (!lines[i].startsWith("Accept-Encoding"))
    			builder.append(lines[i] + "\r\n");
    	}
    	
    	return builder.append("\r\n").toString();
    }


    @Override
    public String getProxyUrl() 
    {
    	String proxyUrl;
    	if (resource != null)
    		proxyUrl = resource.proxyUrl;
    	else
    		proxyUrl = null;
    	
    	return proxyUrl;
    }


    /**
     * Runs once, guarded by closed. It closes the client streams and the socket, and stops both
     * reader threads. It then notifies clientSignal so that a run loop blocked in waitFor wakes up
     * and sees stopRequested.
     */
    @Override
    public synchronized void shutdown() 
    {
    	if (!closed) {
    		MiscUtils.closeQuietly(clientOutput);
    		clientOutput = null;
    		MiscUtils.closeQuietly(clientInput);
    		clientInput = null;
    		MiscUtils.stopQuietly(socket);
    		socket = null;

    		if (clientReader != null) {
    			clientReader.shutdown();
    			clientReader = null;
    		}
    		if (serverReader != null) {
    			serverReader.shutdown();
    			serverReader = null;
    		}
    		if (clientSignal != null) {
    			clientSignal.notifyWaiters();
    		}
    		
    		server = null;
    		stopRequested = true;
    		closed = true;
    		
    		AppLog.debug("RP-Proxy", "Session thread finished shutdown: " + this);
    	}
    }


    @Override
    public void run() 
    {
    	try 
    	{
    		AppLog.debug("RP-Proxy", "HTTP/HLS channel: proxy=[" 
    			+ socket.getHost() + ":" + socket.getPort() + "] <=> client=["
    			+ socket.getLocalAddress() + ":" + socket.getLocalPort() + "]");
    		
    		clientInput = socket.openInputStream();
    		clientOutput = socket.openOutputStream();
    		clientReader = new SocketReaderThread(clientInput,
    				clientQueue, clientSignal, "ClientSocketReaderThread");
    		
    		clientReader.start();
    		
    		while (!stopRequested) {
    			// Waits only when both queues are empty, so messages queued while the last turn
    			// ran are handled without delay.
    			if ((clientQueue.isEmpty()) && (serverQueue.isEmpty())) {
    				clientSignal.waitFor(1000L);
    			}
    			processClientQueue(100L);
    			processServerQueue(100L);
    			
    			// clientStopped defaults to true, so a missing socket reader ends the loop. The
    			// server reader is checked only while the client reader still runs, and it counts
    			// as running before the first request creates it.
    			boolean clientStopped = true;
    			boolean serverStopped = false;
    			
    			if (clientReader != null) {
    				clientStopped = clientReader.isStopped();
    			}
    			if ((!clientStopped) && (serverReader != null)) {
    				serverStopped = serverReader.isStopped();
    			}
    			
    			if ((clientStopped) || (serverStopped)) {
    				stopRequested = true;
    			}
    		}
    	}
    	catch (Exception ex) {
    		
    		AppLog.error("RP-Proxy", "Session thread encountered exception", ex);
    	}
    	finally 
    	{
    		// shutdown runs on every exit path, including exceptions from opening the socket
    		// streams.
    		try {
    			shutdown();
    		}
    		catch (Exception e) {
    			AppLog.error("RP-Proxy", "Exception during session shutdown", e);
    		}
    		
    		AppLog.debug("RP-Proxy", "Exiting thread=[" + this + "]");
    	}
    }
}
