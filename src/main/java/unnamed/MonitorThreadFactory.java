/*
 * Names each thread "Monitor-N", where N comes from a class-wide counter starting at 1 that the
 * class lock keeps unique across instances.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

class MonitorThreadFactory implements ThreadFactory
{
	private static int threadCount = 1;
	
	@Override
	public Thread newThread(Runnable r)
	{
		int number;
		synchronized (MonitorThreadFactory.class)
		{
			number = threadCount++;
		}
		Thread result = new Thread(r, "Monitor-" + number);
		return result;
	}
}
