/*
 * Runs image requests on a fixed-size pool whose queue orders waiting jobs by the requests' own
 * ordering, or on the caller's thread through run. Each Job loads its request. On a throwable, if
 * the request allows a retry, the same job is scheduled back onto the pool after the retry delay
 * by a single timer thread; otherwise the error goes to fail. The paused flag is read as each job
 * starts, and the timer also holds jobs back while loading is paused.
 */
package com.altarel.IMP.imagemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs image requests on a small pool of loader threads, highest priority (lowest value) first,
 * and retries failed ones after the request's retry delay while it allows.
 */
final class RequestDispatcher
{
    private final ThreadPoolExecutor pool;
    private final ScheduledThreadPoolExecutor retryTimer;
    private final ImageProcessor processor;
    private volatile boolean paused;

    RequestDispatcher(int threads, ImageProcessor processor)
    {
        this.processor = processor;
        // Core and maximum are equal, and the unbounded priority queue means execute never rejects
        // for lack of room. Idle threads end after 30 s and are started again on demand. Priority
        // orders only queued jobs; one submitted while fewer than threads are busy starts at once.
        pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        // The timer only re-submits jobs; every load runs on the pool.
        retryTimer = new ScheduledThreadPoolExecutor(1);
    }

    void submit(final ImageRequest request)
    {
        request.setDispatcher(this);
        pool.execute(new Job(request));
    }

    /**
     * Runs the request on the calling thread, with the same retries.
     */
    void run(ImageRequest request)
    {
        request.setDispatcher(this);
        while (true)
        {
            try
            {
                request.load();
                return;
            }
            catch (Throwable e)
            {
                if (!request.shouldRetry(e))
                {
                    request.fail(e);
                    return;
                }
                try
                {
                    // Blocks the caller for the retry delay. An interrupt ends the retries and
                    // fails the request with the load's error, not the interrupt.
                    Thread.sleep(request.getRetryDelay());
                }
                catch (InterruptedException ie)
                {
                    request.fail(e);
                    return;
                }
            }
        }
    }

    Bitmap transformBitmap(Image image, Matrix matrix)
    {
        return processor.transform(image, matrix);
    }

    void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * Drops the requests that have not started; they complete as canceled.
     */
    void cancelPending()
    {
        List<Runnable> jobs = new ArrayList<Runnable>();
        // drainTo takes only the queued jobs; running ones go on. Each is canceled and then
        // executed again so it still completes, and Job.run lets canceled requests through even
        // while paused. The cast holds because only Job objects reach the pool.
        pool.getQueue().drainTo(jobs);
        for (Runnable job : jobs)
        {
            ImageRequest request = ((Job) job).request;
            request.cancel();
            pool.execute(job);
        }
    }

    void shutdown()
    {
        // Interrupts running loads and discards queued jobs and pending retries; this code does
        // not complete their requests.
        pool.shutdownNow();
        retryTimer.shutdownNow();
    }

    private final class Job implements Runnable, Comparable<Job>
    {
        final ImageRequest request;

        Job(ImageRequest request)
        {
            this.request = request;
        }

        @Override
        public int compareTo(Job other)
        {
            // Ordering is the request's own; per the class comment, the lowest value runs first.
            return request.compareTo(other.request);
        }

        @Override
        public void run()
        {
            // Paused loading holds new work back without dropping it.
            if (paused && !request.isCanceled())
            {
                // Rechecks every 200 ms; the job re-enters the queue, so it keeps its priority
                // among the waiting jobs.
                retryTimer.schedule(new Runnable() {
                    @Override
                    public void run()
                    {
                        pool.execute(Job.this);
                    }
                }, 200, TimeUnit.MILLISECONDS);
                return;
            }
            try
            {
                request.load();
            }
            catch (Throwable e)
            {
                // shouldRetry decides whether another attempt is made, so the request bounds the
                // number of retries.
                if (request.shouldRetry(e))
                {
                    Logger.debug("RP-Images", "retrying " + request + " after " + e);
                    retryTimer.schedule(new Runnable() {
                        @Override
                        public void run()
                        {
                            pool.execute(Job.this);
                        }
                    }, request.getRetryDelay(), TimeUnit.MILLISECONDS);
                }
                else
                {
                    request.fail(e);
                }
            }
        }
    }
}
