/*
 * Runs one detection pass per intent on the IntentService worker thread, with a budget taken from
 * the battery state. It reads the sticky battery broadcast, then skips the run when the battery is
 * low and not charging. Otherwise it starts detection and blocks on a latch until a finished
 * progress notification counts it down. onCreate initialises CoViManager and onDestroy releases
 * it, so blocking keeps the manager alive for the whole pass.
 */
package com.altarel.IMP.covi.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.util.concurrent.CountDownLatch;

public class BackgroundCoViService extends IntentService implements NotificationListener {
    private CountDownLatch finishLatch;

    public BackgroundCoViService() {
        super("BackgroundCoViService");
    }

    @Override
    public void handleNotification(String name, Object sender, Object userInfo) {
        if ("notification.covi.progress".equals(name)) {
            DetectionProgress progress = (DetectionProgress) sender;
            if (progress.isFinished()) {
                // Runs on whatever thread posts the notification, which releases the worker
                // blocked in onHandleIntent.
                finishLatch.countDown();
            }
        }
    }

    @Override
    public void onCreate() {
        Logger.debug("RP-COVI", "BackgroundCoViService onCreate");
        super.onCreate();
        CoViManager.initialize(this);
    }

    @Override
    public void onDestroy() {
        Logger.debug("RP-COVI", "BackgroundCoViService onDestroy");
        super.onDestroy();
        CoViManager.release();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("RP-COVI", "BackgroundCoViService onHandleIntent");

        // With a null receiver, registerReceiver only returns the current sticky battery broadcast
        // and registers nothing.
        Intent batteryChangedBroadcast = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryStatus = batteryChangedBroadcast.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
        // While charging, detection runs with the maximum budget.
        int batteryLevel = 250;

        if (!charging) {
            // When not charging, the reported level becomes the budget: a level of 45 gives 45,
            // while 9 ends the intent with no detection. A missing extra defaults to 10, which is
            // just enough to run.
            batteryLevel = batteryChangedBroadcast.getIntExtra(BatteryManager.EXTRA_LEVEL, 10);
            if (batteryLevel < 10) {
                return;
            }
        }

        // The latch is made before the observer is added, so a notification can never find it
        // unset.
        finishLatch = new CountDownLatch(1);
        NotificationCenter.getInstance().addObserver(this, "notification.covi.progress");
        if (CoViManager.getInstance().startDetection(batteryLevel)) {
            try {
                // Blocking here keeps onHandleIntent from returning; the service would otherwise
                // stop itself and release CoViManager mid-pass.
                finishLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.debug("RP-COVI", "BackgroundCoViService finished");
            NotificationCenter.getInstance().removeObserver(this, "notification.covi.progress");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("RP-COVI", "BackgroundCoViService onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Not sticky: if the process is killed, the system does not restart the service until the
        // next alarm.
        return START_NOT_STICKY;
    }
}
