/*
 * Runs a local socket server that maps reserved keys to upstream URLs and hands each accepted
 * connection to a session thread created by the subclass. reserveResource stores a ProxyResource
 * under a new key and returns its proxy URL. Sessions look it up with findResource and register
 * themselves. releaseResource shuts down, awaits and unregisters the sessions for that URL.
 * Resource and thread bookkeeping is synchronized on the server object.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;

public abstract class ProxyServer extends Thread 
{
	protected abstract Thread createSessionThread(SocketConnection socket);

	protected abstract String getScheme(int resourceType);
	protected abstract String getPrefix(int resourceType);
	protected abstract String getSuffix(int resourceType);
	
	
	private final Hashtable<String, ProxyResource> resources = new Hashtable<String, ProxyResource>();
	private final ServerSocketConnection server;
	private final int port;
	private boolean stopped = false;
	private final ArrayList<ProxyThread> threads = new ArrayList<ProxyThread>();
	
	/**
	 * Opens the listening connection, retrying with a second address string if the first open
	 * throws, and records its port. If the cast or the port lookup fails, the connection is
	 * stopped and the error is rethrown. start() is called last, yet the accept loop can still
	 * call subclass overrides before a subclass constructor finishes.
	 */
	protected ProxyServer(String threadName) throws IOException {
		super(threadName);
		
		GenericConnection aConnection = null;
		
		try {
			aConnection = Connector2.open("socket://:");
		}
		catch (Exception e) {
			aConnection = Connector2.open("socket://:0");
		}

		try {
			server = ((ServerSocketConnection)aConnection);
			port = server.getLocalPort();
		}
		catch (IOException e) {
			MiscUtils.stopQuietly(aConnection);
			throw e;
		} catch (RuntimeException e) {
			MiscUtils.stopQuietly(aConnection);
			throw e;
		}
		
		start();
	}
	
	
	/**
	 * Removes the resource keyed by the URL's last path segment. It then repeatedly takes the
	 * first thread whose proxy URL matches, shuts it down, joins it unless fastMode is set, and
	 * unregisters it, until no match remains. Joining happens while the server lock is held, so
	 * registration by other sessions waits meanwhile.
	 */
	private synchronized void shutdownResource(String proxyURL, boolean fastMode) 
	{
		AppLog.info("RP-Proxy", "Shuting down resource: fastMode=" + fastMode
				+ ", proxyURL=[" + proxyURL + "]");
		
		if (proxyURL == null) {
			return;
		}
		
		String key = ProxyResource.lastPathSegment(proxyURL);
		ProxyResource resource = resources.get(key);
		
		if (resource == null) {
			return;
		}
		 
		resources.remove(key);
		ProxyThread proxyThread;
		
		while ((proxyThread = findThread(resource.proxyUrl)) != null) 
		{
			proxyThread.shutdown();
			
			if (!fastMode) 
			{
				try {
					proxyThread.join();
				}
				catch (InterruptedException e) {
					MiscUtils.doNothing();
				}
			}

			unregisterThread(proxyThread);
		}
	}   

	
	private synchronized ProxyThread findThread(String proxyUrl) 
	{
		ProxyThread thread;
		for (int i = 0; i < threads.size(); i++) {
			thread = (ProxyThread)threads.get(i);
			
			if (thread.getProxyUrl().equals(proxyUrl)) {
				return thread;
			}
		}
		
		return null;
	}

	
	protected synchronized void registerThread(ProxyThread thread) 
	{
		String proxyUrl = thread.getProxyUrl();
		
		AppLog.debug("RP-Proxy", "Registering thread=[" + thread + "], proxyURL=[" + proxyUrl + "]");
		threads.add(thread);
	}

	
	public synchronized void releaseResource(String proxyUrl) 
	{
		shutdownResource(proxyUrl, false);
	}

	
	/**
	 * Parses targetUrl before storing anything, so a malformed URL leaves no entry. The target's
	 * host is stored as ProxyResource.key, which is later sent as the Host header.
	 */
	public synchronized String reserveResource(String targetUrl, int resourceType) throws MalformedURLException
	{
		// Reserve a resource
		String key = ProxyResource.createResourceKey(getPrefix(resourceType));
		String proxyUrl = ProxyResource.buildProxyUrl(getScheme(resourceType), "127.0.0.1", port, key, getSuffix(resourceType));
		URL url = new URL(targetUrl);
		
		ProxyResource resource = new ProxyResource(proxyUrl, targetUrl, resourceType, url.getHost());
		
		resources.put(key, resource);
		
		AppLog.info("RP-Proxy",
				"Reserved resource: proxyURL=[" + proxyUrl + "], targetURL=["
						+ targetUrl + "]");
		
		return proxyUrl;
	}

	
	public synchronized boolean isStopped() {
		return stopped;
	}

	
	protected synchronized ProxyResource findResource(String proxyUrl) 
	{
		String key = ProxyResource.lastPathSegment(proxyUrl);
		
		return resources.get(key);
	}

	
	protected synchronized void unregisterThread(ProxyThread thread) 
	{
		String proxyUrl = thread.getProxyUrl();
		
		AppLog.debug("RP-Proxy", "Unregistering thread=[" + thread + "], proxyURL=[" + proxyUrl + "]");
		
		threads.remove(thread);
	}

	
	@Override
	public void run() 
	{
		Thread sessionThread;
		// An accept or session failure is ignored unless the server is stopped, so one bad
		// connection does not end the loop.
		while (!isStopped()) {
			try {
				sessionThread = createSessionThread((SocketConnection) server.accept());
				
				AppLog.debug("RP-Proxy", "Starting thread=[" + sessionThread + "]");
				
				sessionThread.start();
			}
			catch (Exception e) {
				if (isStopped()) {
					break;
				}
			}
		}
	}
}
