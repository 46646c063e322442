package com.altarel.IMP.medialibrary.executor;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * The library's named executors: "write pool" runs saves and reconciliations one at a time, in
 * order; "read pool" runs queries on two threads. An executor that was shut down is replaced by a
 * new one on the next request.
 */
public final class ExecutorRegistry
{
    private static final HashMap<String, TaskExecutor> executors = new HashMap<String, TaskExecutor>();

    private ExecutorRegistry()
    {
    }

    public static synchronized Executor getExecutor(String name)
    {
        TaskExecutor executor = executors.get(name);
        if (executor == null || executor.isShutdown())
        {
            executor = new TaskExecutor(name, "read pool".equals(name) ? 2 : 1);
            executors.put(name, executor);
        }
        return executor;
    }
}
