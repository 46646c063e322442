/*
 * Looks up a host name on a shared background pool and waits at most a given number of
 * milliseconds, reporting only whether an address came back. resolve creates a cached pool on
 * first use, submits a new instance, waits on its future and then reads the address that run
 * stored through the synchronized setter. shutdownResolver stops the pool's threads and clears the
 * field, so the next resolve builds a new pool.
 */
package unnamed;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

//
// DnsResolver - asynchronous DNS resolver
//
public class DnsResolver implements Runnable {

	private static ExecutorService resolverPool = null;
	
	private String host;
	private InetAddress address;

	private long startTime;

	// Returns: true = success; false = timeout or failure
	public static boolean resolve(String host, int timeoutMillis) {
		
		boolean succeeded = false;
		AppLog.debug("RP-Transfer", "Resolving " + host);

		// Create a threadpool if necessary
		if (null == resolverPool) {
			resolverPool = Executors.newCachedThreadPool(new ResolverThreadFactory());
		}

		try {
			
			// Run the resolver on the pool
			DnsResolver resolver = new DnsResolver(host);
			Future<?> resolverFuture = resolverPool.submit(resolver);
			
			// Wait for the resolver to complete
			resolverFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
			
			// Check the resolved address
			InetAddress address = resolver.getAddress();
			// A lookup that hit UnknownHostException still finishes normally with the address left
			// null, so this check is what turns that failure into false.
			if (address != null)
				succeeded = true;
			
		} catch (Exception e) { // ExecutionException, InterruptedException, TimeoutException
			// A wait longer than timeoutMillis also ends here and returns false; the submitted
			// lookup is not cancelled and may still finish later on its pool thread.
			AppLog.error("RP-Transfer", "DNS Failure: " + e.getMessage());
		}
		
		return succeeded;
	}
	
	public static void shutdownResolver() {
		if (null != resolverPool) {
			resolverPool.shutdownNow();
			resolverPool = null;
		}
	}
	
	public DnsResolver(String host) {
		this.host = host;
	}

	public synchronized InetAddress getAddress() {
		return address;
	}

	public synchronized void setAddress(InetAddress address) {
		this.address = address;
	}

	@Override
	public void run() {
		try {
			startTime = SystemClock.elapsedRealtime();
			InetAddress address = InetAddress.getByName(host);
			long diff = SystemClock.elapsedRealtime() - startTime;
			AppLog.debug("RP-Transfer", "DNS resolve succeeded; elapsed time = " + diff);
			setAddress(address);
		} catch (UnknownHostException e) {
			long diff = SystemClock.elapsedRealtime() - startTime;
			AppLog.debug("RP-Transfer", "DNS resolve failed; elapsed time = " + diff);
		}
	}
}
