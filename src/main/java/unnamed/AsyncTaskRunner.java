/*
 * Runs work on one shared background thread in submission order and posts each task's optional
 * completion to the main thread once the task's execute has returned.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs AsyncRunnables one after another on a background thread; the optional completion runs on
 * the main thread afterwards.
 */
public final class AsyncTaskRunner {
    private static AsyncTaskRunner instance;

    /**
     * One worker thread, so a task starts only after the previous task's execute has finished; its
     * completion is not awaited.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AsyncTaskRunner() {
    }

    public static synchronized AsyncTaskRunner getInstance() {
        if (instance == null) {
            instance = new AsyncTaskRunner();
        }
        return instance;
    }

    public void executeTask(final AsyncRunnable task, final Runnable completion) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.execute();
                if (completion != null) {
                    mainHandler.post(completion);
                }
            }
        });
    }
}
