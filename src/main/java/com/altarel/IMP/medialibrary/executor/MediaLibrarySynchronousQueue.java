/*
 * Wraps an unbounded LinkedBlockingDeque behind the BlockingQueue interface and folds repeated
 * QueryTask submissions into work that is already waiting. Both offer methods, and put through
 * offer, first ask isDuplicateTask, and only elements it does not report as duplicates reach the
 * deque. Reads, take and the timed poll go straight to the deque. Both drainTo forms move items
 * through poll one at a time, so they see the same contents as any other consumer.
 */
package com.altarel.IMP.medialibrary.executor;

import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.Logger;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class MediaLibrarySynchronousQueue<T> extends AbstractQueue<T> implements BlockingQueue<T>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Evaluated once, when the queue is built. Duplicate-removal messages are logged only when
     * this tag's level is 3 or lower.
     */
    boolean LOG = (Logger.getLogLevel("RP-MediaLibrary") <= 3);

    /**
     * Holds every accepted element. All storage and blocking come from this deque, which has no
     * capacity bound as constructed.
     */
    LinkedBlockingDeque<T> mQueue = new LinkedBlockingDeque<T>();

    // Returns true when an equivalent task is already queued; for type 2 the queued
    // task takes over the new task's query.
    protected boolean isDuplicateTask(T o)
    {
        if (o instanceof QueryTask)
        {
            QueryTask task = (QueryTask)o;
            int type = task.getTaskType();
            // Type 1 tasks are never merged, so each one is queued.
            if (type == 1)
                return false;

            // Scans from head to tail. The deque's iterator is weakly consistent, so a task seen
            // here may already have been taken by the time it is used.
            for (T t : mQueue)
            {
                if (t instanceof QueryTask)
                {
                    QueryTask q = (QueryTask)t;
                    if (type == 2)
                    {
                        // Targets match by reference identity, not equals. The first queued task
                        // with the same target decides the result, and later ones are not
                        // examined.
                        if (q.getTarget() == task.getTarget())
                        {
                            if (LOG)
                                Logger.log("RP-MediaLibrary", "Removing duplicate task ");
                            q.setQuery(task.getQuery());
                            // If a worker already took the queued task, the new task is queued too.
                            return mQueue.contains(q);
                        }
                    }
                    else if (type == 3)
                    {
                        // Type 3 merges only when the target is the same and the query is equal,
                        // and two null queries also count as equal. A non-null queued query never
                        // matches a null new one, because equals is false for null.
                        if (q.getTarget() == task.getTarget())
                        {
                            MediaQuery query1 = q.getQuery();
                            MediaQuery query2 = task.getQuery();
                            if (query1 != null)
                            {
                                if (query1.equals(query2))
                                {
                                    if (LOG)
                                        Logger.log("RP-MediaLibrary", "Removing duplicate task ");
                                    return true;
                                }
                            }
                            else if (query2 == null) {
                                if (LOG)
                                    Logger.log("RP-MediaLibrary", "Removing duplicate task ");
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Elements that are not QueryTasks, task types other than 1, 2 and 3, and tasks with no
        // match all reach this point and get queued.
        return false;
    }

    @Override
    public int drainTo(Collection<? super T> c)
    {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        int n = 0;
        T e;
        // Polls one element at a time, so elements added by other threads during the loop can also
        // be moved. The count is the number of elements handed to c.
        while ((e = poll()) != null) {
            c.add(e);
            ++n;
        }
        return n;
    }

    @Override
    public Iterator<T> iterator() {
        return mQueue.iterator();
    }

    // A duplicate is reported as accepted without being queued.
    @Override
    public boolean offer(T element)
    {
        boolean rv = isDuplicateTask(element);
        if (!rv)
            rv = mQueue.offer(element);
        return rv;
    }

    @Override
    public T peek()
    {
        return mQueue.peek();
    }

    @Override
    public T poll()
    {
        return mQueue.poll();
    }

    @Override
    public void put(T element)
    {
        // Never blocks, because the deque is unbounded. The result of offer is discarded,
        // including the duplicate case.
        offer(element);
    }

    @Override
    public int remainingCapacity()
    {
        // Matches the unbounded deque, so callers never see this queue as full.
        return Integer.MAX_VALUE;
    }

    @Override
    public int size()
    {
        return mQueue.size();
    }

    @Override
    public T take() throws InterruptedException
    {
        return mQueue.take();
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException
    {
        return mQueue.poll(timeout, unit);
    }

    @Override
    public boolean offer(T element, long timeout, TimeUnit unit) throws InterruptedException
    {
        // The timeout applies only after the element is found not to be a duplicate. The duplicate
        // check itself never waits.
        boolean rv = isDuplicateTask(element);
        if (!rv)
            rv = mQueue.offer(element, timeout, unit);
        return rv;
    }

    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        int n = 0;
        T e;
        // Stops at maxElements or when the queue is empty. A maxElements of 0 or less moves
        // nothing and returns 0.
        while (n < maxElements && (e = poll()) != null) {
            c.add(e);
            ++n;
        }
        return n;
    }
}
