/*
 * Runs one background detection pass as a JobScheduler job. onCreate sets up CoViManager and
 * device discovery. onStartJob hands the work to a single-thread executor and reports the job as
 * still running. The job ends when a finished progress notification arrives or detection fails to
 * start. onDestroy stops detection and releases the manager, so it has to follow every use of it.
 */
package com.altarel.IMP.covi.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundCoViJobService extends JobService implements NotificationListener {
    /**
     * One worker thread keeps the observer registration and the detection start off the main
     * thread and in order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private JobParameters jobParameters;

    @Override
    public void onCreate() {
        Logger.debug("RP-COVI", "BackgroundCoViJobService onCreate");
        super.onCreate();
        CoViManager.initialize(this);

        try {
            // A discovery failure is only logged, so the job still goes on to detection.
            DeviceManager.getInstance().startDiscovery(true);
        } catch (Exception e) {
            Logger.error("RP-COVI", "Failed to start device discovery with error: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("RP-COVI", "BackgroundCoViJobService onDestroy");
        super.onDestroy();
        ((ExecutorService) executor).shutdown();

        CoViManager coviManager = CoViManager.getInstance();
        coviManager.stopDetection();

        CoViManager.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("RP-COVI", "BackgroundCoViJobService onStartCommand");
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Logger.debug("RP-COVI", "BackgroundCoViJobService onStartJob");
        // Kept so finishJob can report completion later from the worker or a notification.
        this.jobParameters = jobParameters;

        executor.execute(() -> {
            NotificationCenter.getInstance().addObserver(this, "notification.covi.progress");
            // 250 is the budget BackgroundCoViService uses while charging, and this job only runs
            // while charging. If detection does not start, the job ends at once.
            if (!CoViManager.getInstance().startDetection(250)) {
                finishJob();
            }
        });
        // True tells JobScheduler the work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.debug("RP-COVI", "BackgroundCoViJobService onStopJob");
        CoViManager coviManager = CoViManager.getInstance();
        coviManager.stopDetection();

        // False asks the scheduler not to reschedule a stopped job.
        return false;
    }

    @Override
    public void handleNotification(String name, Object sender, Object userInfo) {
        if ("notification.covi.progress".equals(name)) {
            DetectionProgress progress = (DetectionProgress) sender;
            if (progress.isFinished()) {
                finishJob();
            }
        }
    }

    private void finishJob() {
        Logger.debug("RP-COVI", "BackgroundCoViJobService job finished");
        NotificationCenter.getInstance().removeObserver(this, "notification.covi.progress");
        // The null check makes jobFinished run once, even if finishJob is called again.
        if (jobParameters != null) {
            jobFinished(jobParameters, false);
            jobParameters = null;
        }
    }
}
