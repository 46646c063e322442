/*
 * Thread pool for download transfers that wraps each run in the transfer's own hooks: onStart on
 * the worker thread just before run, and onFinished just after it, including when run throws.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

//
// DownloadExecutor - DownloadManager's threadpool
//
class DownloadExecutor extends ThreadPoolExecutor {

	final DownloadManager manager;
	
	DownloadExecutor(DownloadManager manager, int corePoolSize, int maximumPoolSize, long keepAliveTime,
		TimeUnit unit, BlockingQueue workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.manager = manager;
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable E) {
		super.afterExecute(runnable, E);
		// Every runnable given to this pool must be a BaseTransfer, or this cast throws.
		BaseTransfer transfer = (BaseTransfer) runnable;
		transfer.onFinished();
	}

	@Override
	protected void beforeExecute(Thread thread, Runnable runnable) {
		super.beforeExecute(thread, runnable);
		BaseTransfer transfer = (BaseTransfer) runnable;
		transfer.onStart();
	}

}
