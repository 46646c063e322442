/*
 * Names each thread Upload-N, where N counts up from 1 across every instance in the process. The
 * class lock keeps two threads from getting the same number.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

class UploadThreadFactory implements ThreadFactory
{
    private static int threadCount = 1;

    public Thread newThread(Runnable task)
    {
        int number;
        synchronized (UploadThreadFactory.class)
        {
            number = threadCount++;
        }
        String taskName = "Upload-" + number;
        return new Thread(task, taskName);
    }
}
