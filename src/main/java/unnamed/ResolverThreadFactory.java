/*
 * Names resolver pool threads Resolver-1, Resolver-2 and so on from a class-wide counter bumped
 * under the class lock.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

//
// ResolverThreadFactory - ThreadFactory for the DnsResolver threadpool
//
class ResolverThreadFactory implements ThreadFactory {
	private static int threadCount = 1;

	@Override
	public Thread newThread(Runnable runnable) {
		String name;
		synchronized (ResolverThreadFactory.class) {
			name = "Resolver-" + threadCount++;
		}
		return new Thread(runnable, name);
	}

}
