package com.altarel.IMP.medialibrary.executor;

/**
 * A place in the write executor's line: while it is pending, work queued before it is still
 * running. When the executor reaches it, it stops being pending and wakes whoever waits on it.
 */
public class ReconciliationTask extends QueryTask
{
    private boolean pending = true;

    public synchronized boolean isPending()
    {
        return pending;
    }

    @Override
    public synchronized void run()
    {
        pending = false;
        notifyAll();
    }
}
