/*
 * Unbounded blocking queue backed by a LinkedBlockingDeque that drops offered LibraryTask elements
 * matching a task already queued. offer and put run isDuplicate first while holding the queue's
 * monitor, so two offers cannot both pass the scan at once. peek, poll and take go straight to the
 * deque without that monitor. Priority 1 tasks and non-LibraryTask elements are never treated as
 * duplicates. A rejected duplicate still reports true, so callers cannot tell it from a real
 * enqueue.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class DedupTaskQueue<T> extends AbstractQueue<T> implements Serializable, BlockingQueue<T> {
    // 3 is the debug log level
    boolean verbose = AppLog.getLevel("RP-MediaLibrary") <= 3;
    LinkedBlockingDeque<T> deque = new LinkedBlockingDeque<T>();

    /**
     * Scans queued tasks in order and stops at the first match, comparing payloads by identity
     * (==), not equals. Priority 2 matches on payload alone, and priority 3 also needs equal
     * queries. Any priority other than 2 or 3 never matches.
     */
    protected boolean isDuplicate(T o) {
        if (o instanceof LibraryTask) {
            LibraryTask lt = (LibraryTask)o;
            int priority = lt.getPriority();
            if (priority != 1) {
                Iterator<T> iter = deque.iterator();
                while (iter.hasNext() == true) {
                    T next = iter.next();
                    if (next instanceof LibraryTask) {
                        LibraryTask tloop = (LibraryTask)next;
                        switch (priority) {
                            case 2:
                                // same payload: the queued task takes over the new query
                                if (tloop.getPayload() == lt.getPayload()) {
                                    if (verbose) {
                                        AppLog.debug("RP-MediaLibrary", "Removing duplicate task ");
                                    }
                                    // The pending task is changed in place to run with the newer
                                    // query, while the offered task is discarded.
                                    tloop.setQuery(lt.getQuery());
                                    return true;
                                }
                                break;
                            case 3:
                                // same payload and equal query
                                if (tloop.getPayload() == lt.getPayload()) {
                                    LibraryQuery query = tloop.getQuery();
                                    LibraryQuery query2 = lt.getQuery();
                                    if (query != null) {
                                        if (query.equals(query2)) {
                                            if (verbose) {
                                                AppLog.debug("RP-MediaLibrary", "Removing duplicate task ");
                                            }
                                            return true;
                                        }
                                    }
                                    else if (query2 == null) {
                                        if (verbose) {
                                            AppLog.debug("RP-MediaLibrary", "Removing duplicate task ");
                                        }
                                        return true;
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int drainTo(Collection<? super T> c) {
        if (c == null) {
            throw new NullPointerException();
        }
        if (c == this) {
            throw new IllegalArgumentException();
        }
        // Moves elements one poll at a time until the queue is empty, so tasks offered during the
        // drain may also be moved.
        int n = 0;
        T first;
        while ((first = poll()) != null) {
            c.add(first);
            n++;
        }
        return n;
    }

    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        if (c == null) {
            throw new NullPointerException();
        }
        if (c == this) {
            throw new IllegalArgumentException();
        }
        int n = 0;
        T first;
        // With maxElements of 0 or less nothing is moved, because the bound is checked before each
        // poll.
        while (n < maxElements && (first = poll()) != null) {
            c.add(first);
            n++;
        }
        return n;
    }

    @Override
    public Iterator<T> iterator() {
        return deque.iterator();
    }

    @Override
    public synchronized boolean offer(T o) {
        boolean dup = isDuplicate(o);
        // On a duplicate this returns true without enqueuing, the same value a successful
        // deque.offer gives.
        return !dup ? deque.offer(o) :  dup;
    }

    @Override
    public synchronized boolean offer(T o, long timeout, TimeUnit unit) throws InterruptedException {
        boolean dup = isDuplicate(o);
        return !dup ? deque.offer(o, timeout, unit) :  dup;
    }

    @Override
    public T peek() {
        return deque.peek();
    }

    @Override
    public T poll() {
        return deque.poll();
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        return deque.poll(timeout, unit);
    }

    @Override
    public void put(T e) {
        // Never blocks, because the deque is unbounded; routing through offer keeps duplicate
        // filtering, and offer's result is dropped.
        offer(e);
    }

    @Override
    public int remainingCapacity() {
        // Reports no bound because the backing deque is created without a capacity.
        return Integer.MAX_VALUE;
    }

    @Override
    public int size() {
        return deque.size();
    }

    @Override
    public T take() throws InterruptedException {
        // Waits until an element is available; it does not take the queue's monitor, so offers can
        // proceed meanwhile.
        return deque.take();
    }
}
