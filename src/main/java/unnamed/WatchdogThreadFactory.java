/*
 * Names each watchdog pool thread Watchdog-N, where N counts up from 1 under a class lock, so
 * every thread gets a distinct number.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

class WatchdogThreadFactory implements ThreadFactory
{
    private static int threadCount = 1;

    public Thread newThread(Runnable task)
    {
        int number;
        synchronized (WatchdogThreadFactory.class)
        {
            number = threadCount++;
        }
        String taskName = "Watchdog-" + number;
        return new Thread(task, taskName);
    }
}
