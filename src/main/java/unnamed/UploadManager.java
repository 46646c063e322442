/*
 * Runs uploads with a bounded number active at a time, using one dispatcher thread and a pool.
 * enqueue adds tasks to pendingQueue. The worker thread's takeNext waits until a task reports it
 * is ready and fewer than maxConcurrent are active, moves it to activeQueue and hands it to the
 * executor. removeTask and forgetTask free a slot and wake the worker. Every queue change is made
 * under lock, which is also the object the worker waits on. close stops the worker, cancels and
 * clears both queues, shuts the pool down and resets the singleton.
 */
package unnamed;

import android.os.SystemClock;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadManager implements Closeable, Runnable
{
    private Thread worker;
    private volatile boolean running;
    /**
     * This holds tasks that have been queued but not handed out. Tasks leave it only through
     * takeNext, removeTask, forgetTask or close.
     */
    private ArrayList<UploadTask> pendingQueue;
    /**
     * This holds tasks given to the executor. It counts against maxConcurrent until removeTask or
     * forgetTask takes them out.
     */
    private ArrayList<UploadTask> activeQueue;

    private Object lock;
    private int maxConcurrent;
    private ThreadPoolExecutor executor;
    private static UploadManager instance = null;

    private UploadManager()
    {
        lock = new Object();

        maxConcurrent = 5;
        pendingQueue = new ArrayList<UploadTask>();
        activeQueue = new ArrayList<UploadTask>();

        // A core size of 0 and a SynchronousQueue mean no task waits inside the pool: execute
        // either gives the task to an idle thread or starts a new one, up to maxConcurrent. Idle
        // threads end after 60 seconds.
        executor = new TransferExecutor(this, 0, maxConcurrent, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()); 
        executor.setThreadFactory(new UploadThreadFactory());

        // (running first: a worker that saw it still false would end before its first task)
        running = true;
        worker = new Thread(this, "UploadManager");
        worker.start();
    }

    /**
     * The manager is created lazily on first use. close sets the instance back to null, so the
     * next call builds a new one.
     */
    public static synchronized UploadManager getInstance()
    {
        if (instance == null)
        {
            instance = new UploadManager();
        }

        return instance;
    }

    /**
     * Blocks the worker until it can return a ready task, or returns null once running is false.
     */
    private UploadTask takeNext()
    {
        synchronized (lock)
        {
            while (running)
            {
                if (!pendingQueue.isEmpty() && activeQueue.size() < maxConcurrent)
                {
                    Iterator<UploadTask> iter = pendingQueue.iterator();
                    while (iter.hasNext())
                    {
                        UploadTask task = iter.next();
                        if (task.isReadyToUpload())
                        {
                            // Removing inside the loop is fine because the method returns at once
                            // and the iterator is never used again.
                            pendingQueue.remove(task);
                            return task;
                        }
                    }
                }

                try
                {
                    // The timed wait rechecks the queue every 500 ms. A task that becomes ready
                    // without an enqueue or remove call is therefore still picked up.
                    lock.wait(500);
                }
                catch (InterruptedException e)
                {
                }
            }

            return null;
        }
    }

    private void cancelAll()
    {
        synchronized (lock)
        {
            for (UploadTask task : pendingQueue)
            {
                task.cancel();
            }

            for (UploadTask task : activeQueue)
            {
                task.cancel();
            }
        }
    }

    public void enqueue(UploadTask task)
    {
        synchronized (lock)
        {
            task.setQueuedTime(SystemClock.elapsedRealtime());
            pendingQueue.add(task);

            lock.notifyAll();
        }
    }

    /**
     * The worker is woken only when the task was active, since only then has a slot opened.
     */
    public void removeTask(UploadTask task, boolean wake)
    {
        synchronized (lock)
        {
            pendingQueue.remove(task);

            if (activeQueue.remove(task))
            {
                lock.notifyAll();
            }
        }
    }

    public void forgetTask(UploadTask task)
    {
        synchronized (lock)
        {
            pendingQueue.remove(task);
            activeQueue.remove(task);

            lock.notifyAll();
        }
    }

    @Override
    public void close()
    {
        AppLog.debug("RP-Transfer", "closing Upload Manager");
        
        // This is cleared before anything else so that takeNext's loop ends at its next check.
        running = false;
        cancelAll();

        synchronized (lock)
        {
            pendingQueue.clear();
            activeQueue.clear();

            lock.notifyAll();
        }

        try
        {
            // The interrupt ends a pending wait. takeNext catches it, sees running is false and
            // returns null, so join returns.
            worker.interrupt();
            worker.join();
        }
        catch (InterruptedException e)
        {
        }
        worker = null;

        // Shut down only after the worker has exited, so it never submits to a stopped executor.
        executor.shutdownNow();
        executor = null;

        synchronized (UploadManager.class)
        {
            instance = null;
        }
    }

    @Override
    public void run()
    {
        while (true)
        {
            // A null result means close was called, and the worker thread ends.
            UploadTask next = takeNext();
            if (next == null)
            {
                break;
            }
            else
            {
                AppLog.debug("RP-Transfer", "time in upload queue: " + (SystemClock.elapsedRealtime() - next.getQueuedTime()));
                synchronized (lock)
                {
                    // The task is added to activeQueue before it is submitted, so the next
                    // takeNext already counts it.
                    activeQueue.add(next);
                }
                executor.execute(next);

                AppLog.debug("RP-Transfer", "Starting new upload: " + next);
            }
        }
    }
}
