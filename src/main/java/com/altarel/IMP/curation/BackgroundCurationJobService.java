/*
 * Runs the curation pass as a scheduled job. onStartJob launches a CurateItemsAsyncTask and
 * returns true, which keeps the job open while the task works off the main thread. The task's
 * onPostExecute then calls jobFinished and asks for a reschedule when the pass reports false.
 * MediaLibrary stays initialized from onCreate to onDestroy.
 */
package com.altarel.IMP.curation;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.altarel.IMP.medialibrary.MediaLibrary;

public class BackgroundCurationJobService extends JobService {
    private CurateItemsAsyncTask curationTask;

    @Override
    public void onCreate() {
        super.onCreate();
        MediaLibrary.initialize(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        curationTask = null;
        MediaLibrary.releaseInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        curationTask = new CurateItemsAsyncTask() {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                jobFinished(jobParameters, !result);
            }
        };

        // The empty array is the task's parameter list, which doInBackground never reads.
        curationTask.execute(new JobParameters[0]);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (curationTask != null) {
            // A cancelled task skips onPostExecute, so jobFinished is not called for it. Returning
            // false tells the scheduler not to retry the stopped job.
            curationTask.cancel(true);
        }

        return false;
    }
}
