package com.altarel.IMP.medialibrary.executor;

import com.altarel.IMP.medialibrary.MediaQuery;

/**
 * A unit of library work for the executors. Type 1 tasks always run; a type 2 task replaces a
 * queued one for the same target (which then runs the newest query), and a type 3 task is dropped
 * when one for the same target and an equal query is queued (see MediaLibrarySynchronousQueue).
 */
public abstract class QueryTask implements Runnable
{
    private final int taskType;
    private final Object target;
    private volatile MediaQuery query;

    public QueryTask()
    {
        this(1, null, null);
    }

    public QueryTask(int taskType, Object target, MediaQuery query)
    {
        this.taskType = taskType;
        this.target = target;
        this.query = query;
    }

    public int getTaskType()
    {
        return taskType;
    }

    public Object getTarget()
    {
        return target;
    }

    public MediaQuery getQuery()
    {
        return query;
    }

    public void setQuery(MediaQuery query)
    {
        this.query = query;
    }
}
