/*
 * Runs library tasks on a ThreadPoolExecutor and, when logging is on, writes a debug line before
 * each task, after each task (with its duration and the pending queue size) and once on
 * termination. The logging switch is read once, in the constructor.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LibraryExecutor extends ThreadPoolExecutor {
	boolean loggingEnabled;
	private long taskStartTime;
	
	public LibraryExecutor(int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		
		// The level is read only here, so a later change to the tag's level does not turn logging
		// on or off.
		this.loggingEnabled = Logger2.getLevel("RP-MediaLibrary") <= 3;
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		
		if (this.loggingEnabled) {
			Logger2.debug("RP-MediaLibrary", "MediaLibraryExecutor - Completed in : " + (System.currentTimeMillis() - taskStartTime) + "ms task : " + r.toString());
			Logger2.debug("RP-MediaLibrary", "The size of the pending queue is : " + getQueue().size());
		}
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		
		if (this.loggingEnabled) {
			// The start time is recorded only when logging is on, and it is read back in
			// afterExecute to compute the duration.
			taskStartTime = System.currentTimeMillis();
			Logger2.debug("RP-MediaLibrary", "MediaLibraryExecutor - About to execute : " + r.toString());
		}
	}

	@Override
	protected void terminated() {
		super.terminated();
		
		if (this.loggingEnabled) {
			Logger2.debug("RP-MediaLibrary", "MediaLibraryExecutor was terminated.");
		}
	}
}
