package com.altarel.IMP.medialibrary.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool for library work. Its queue drops repeated query tasks (see
 * MediaLibrarySynchronousQueue). A pool of one thread runs its tasks in order.
 */
public class TaskExecutor extends ThreadPoolExecutor
{
    public TaskExecutor(final String name, int threads)
    {
        super(threads, threads, 60L, TimeUnit.SECONDS, new MediaLibrarySynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r)
                    {
                        Thread thread = new Thread(r, name + " " + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }
}
