/*
 * A thread pool that brackets each transfer's run with its hooks: onStart runs on the pool thread
 * just before the task and onFinished just after it, including when run throws. Every Runnable
 * given to it must be a BaseTransfer, or the casts fail.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TransferExecutor extends ThreadPoolExecutor
{
    final UploadManager owner;

    TransferExecutor(UploadManager owner, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);

        this.owner = owner;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);

        ((BaseTransfer)r).onFinished();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        super.beforeExecute(t, r);

        ((BaseTransfer)r).onStart();
    }

}
