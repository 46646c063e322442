/*
 * Fetches proxied HLS playlists over HTTP on its own thread for one session. The session hands in
 * ProxyRequest objects through enqueueRequest, which queues them on responseQueue and wakes
 * responseSignal. run polls one request per wake-up, downloads the resource's targetUrl and
 * rewrites variant playlist URIs to new proxy URLs. It then puts the complete HTTP response text
 * on the queue passed to the constructor and signals the session through the SignalLock that the
 * session supplied. shutdown only sets a flag, which run checks between wake-ups.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class HlsClientThread extends Thread
{
    /**
     * Owned by the session; finished response strings are placed here for the session to send to
     * its client.
     */
    private CircularBuffer requestQueue;
    private SignalLock requestSignal;
    /**
     * Holds pending ProxyRequest objects queued by enqueueRequest and polled by processRequest.
     */
    private CircularBuffer responseQueue;
    private SignalLock responseSignal;
    private HlsProxyServer server;
    private volatile boolean stopped = false;


    public HlsClientThread(ProxyResource resource, CircularBuffer queue, SignalLock signal, HlsProxyServer proxyServer) 
    {
    	super("HLSClientThread");

    	requestQueue = queue;
    	requestSignal = signal;
    	responseQueue = new CircularBuffer();
    	responseSignal = new SignalLock();
    	server = proxyServer;
    }


    /**
     * Copies the playlist line by line and ends each line with a newline. The line after an
     * #EXT-X-STREAM-INF tag is replaced by a freshly reserved proxy URL carrying aResourceId,
     * while the line after #EXTINF is copied unchanged. On MalformedURLException only the newline
     * is written for that URI.
     */
    private String rewritePlaylist(String aDataStr, int aResourceId) 
    {
    	StringBuilder builder = new StringBuilder();
    	String[] lines = aDataStr.split("\n");

    	for (int i = 0; i < lines.length; i++) {
    		String line = lines[i];
    		
    		if (line.startsWith("#EXT-X-STREAM-INF")) {
    			builder.append(line);
    			builder.append("\n");

    			line = lines[(++i)];
    			try {
    				// Variant playlists are routed through the proxy as well
    				builder.append(server.reserveResource(line, aResourceId));
    			}
    			catch (MalformedURLException e) {
    				e.printStackTrace();
    			}

    			builder.append("\n");
    		} else if (line.startsWith("#EXTINF")) {
    			builder.append(line);
    			builder.append("\n");

    			line = lines[(++i)];
    			builder.append(line);
    			builder.append("\n");
    		} else {
    			builder.append(line);
    			builder.append("\n");
    		}
    	}
    	
    	return builder.toString();
    }


    private synchronized void enqueueResponse(String response) 
    {
    	requestQueue.offer(response);
    	requestSignal.notifyWaiters();
    }


    /**
     * Handles at most one request per call. Because this method and enqueueRequest both
     * synchronize on the thread object, a session calling enqueueRequest waits until any fetch in
     * progress finishes.
     */
    private synchronized void processRequest() 
    {
    	String 			responseHead = null;
    	ProxyRequest 	request = (ProxyRequest)responseQueue.poll();

    	if (request != null) 
    	{
    		String 					targetUrl = request.resource.targetUrl;
    		AppLog.debug("RP-Proxy", "processing request to " + targetUrl);
    		HttpClient 				client = new DefaultHttpClient();
    		HttpGet 				get = new HttpGet(targetUrl);
    		ByteArrayOutputStream 	outputStream = new ByteArrayOutputStream();
    		String 					body = null;
    		
    		try {
    			HttpResponse response = client.execute(get);
    			StatusLine statusLine = response.getStatusLine();
    			
    			AppLog.debug("RP-Proxy", "server response " + statusLine);
    			response.getEntity().writeTo(outputStream);
    			
    			body = new String(outputStream.toString("UTF-8"));

    			body = rewritePlaylist(body, request.resource.resourceId);
    			StringBuilder headBuilder = new StringBuilder();
    			headBuilder.append(statusLine);
    			headBuilder.append("\r\n");
    			
    			// Upstream headers are copied except Transfer-Encoding and Content-Length, because
    			// the body is buffered and rewritten and its length is written again below.
    			for (Header header : response.getAllHeaders()) {
    				String headerName = header.getName();
    				if (headerName.equalsIgnoreCase("transfer-encoding") || 
    					headerName.equalsIgnoreCase("content-length")) {
    					continue;
    				}

    				headBuilder.append(headerName);
    				headBuilder.append(": ");
    				headBuilder.append(header.getValue());
    				headBuilder.append("\r\n");
    			}

    			responseHead = headBuilder.append("Content-length:" + body.length() + "\r\n").append("\r\n").toString();
    			AppLog.debug("RP-Proxy", "==================");
    			AppLog.debug("RP-Proxy", responseHead + body);
    			AppLog.debug("RP-Proxy", "==================");
    		}
    		catch (ClientProtocolException e) {
    			e.printStackTrace();
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    		
    		enqueueResponse(responseHead + body + "\r\n");
    	}
    }


    public synchronized void enqueueRequest(ProxyRequest request) 
    {
    	responseQueue.offer(request);
    	responseSignal.notifyWaiters();
    }


    public boolean isStopped() 
    {
    	return stopped;
    }


    public synchronized void shutdown() 
    {
    	stopped = true;
    }


    @Override
    public void run() 
    {
    	AppLog.debug("RP-Proxy", "Starting thread=[" + this + "]");
    	try
    	{
    		while (!stopped) 
    		{
    			// A notify sent while this thread is not waiting is lost, so the 500 ms timeout
    			// bounds how long a request queued in the meantime sits before being polled.
    			responseSignal.waitFor(500);
    			processRequest();
    		}
    	}
    	catch (Exception e) {
    		AppLog.error("RP-Proxy", "HLS client error", e);
		}
    	finally {
    		stopped = true;
    	}
    	
    	AppLog.debug("RP-Proxy", "Exiting thread=[" + this + "]");
    }
}
