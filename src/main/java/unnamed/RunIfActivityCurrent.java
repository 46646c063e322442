/*
 * Runs a task only if App's current activity is still the one captured at creation; otherwise the
 * task is dropped.
 */
package unnamed;

import android.app.Activity;

import com.altarel.IMP.ui.application.App;

public final class RunIfActivityCurrent implements Runnable {
    final App app;
    private Runnable task;
    private Activity expectedActivity;

    public RunIfActivityCurrent(final App app, final Runnable task, final Activity expectedActivity) {
        this.app = app;
        this.task = task;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        // Only the activity check holds the App lock; the task itself runs outside it, and any
        // exception it throws is printed, not rethrown.
        synchronized (this.app) {
            if (App.getActivityOf(this.app) != this.expectedActivity) {
                return;
            }
        }

        try {
            task.run();
        }
        catch (final Exception exception) {
            exception.printStackTrace();
        }
    }
}
