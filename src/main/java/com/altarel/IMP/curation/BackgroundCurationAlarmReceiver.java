/*
 * Keeps a daily curation pass scheduled. scheduleAlarm sets an inexact repeating wake-up alarm
 * near 04:00 that broadcasts to this receiver, and it enables the receiver component. cancelAlarm
 * cancels that alarm and disables the component again. The alarm manager and pending intent are
 * stored on the instance between those two calls.
 */
package com.altarel.IMP.curation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

/**
 * Schedules a daily alarm aimed at this receiver. On each alarm it starts
 * BackgroundCurationService through startWakefulService, which takes a wake lock for the handoff;
 * from SDK 26 it schedules BackgroundCurationJobService instead.
 */
public class BackgroundCurationAlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Fixed job id: an alarm that arrives while an earlier job is still pending replaces that job
     * in JobScheduler instead of adding a second one.
     */
    private static final int CURATION_JOB_ID = 1001;
    /**
     * alarmManager and alarmIntent are set only by scheduleAlarm. On an instance where it never
     * ran, cancelAlarm skips the cancel and only disables the component.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    public void cancelAlarm(Context context) {
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }

        ComponentName receiver = new ComponentName(context, BackgroundCurationAlarmReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void scheduleAlarm(Context context) {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundCurationAlarmReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        long timeNow = calendar.getTimeInMillis();
        // Targets 04:00 today, with seconds and milliseconds left at their current values. At
        // 02:15 the first alarm is 04:00 today; at 06:30 that time has passed, so the date moves
        // to 04:00 tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        calendar.set(Calendar.MINUTE, 0);
        if (timeNow > calendar.getTimeInMillis()) {
            calendar.add(Calendar.DATE, 1);
        }

        // The repeat is inexact with a day interval, so the system may shift each delivery to
        // batch wake-ups. RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);

        ComponentName receiver = new ComponentName(context, BackgroundCurationAlarmReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Enabled here and disabled in cancelAlarm, so the receiver handles broadcasts only while
        // an alarm is scheduled. DONT_KILL_APP keeps the running process alive across the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            // from SDK 26 a receiver may not start a background service: the pass runs as a job,
            // with the charging pass's cap (CurateItemsAsyncTask)
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(new JobInfo.Builder(CURATION_JOB_ID,
                    new ComponentName(context, BackgroundCurationJobService.class)).setRequiresCharging(true).build());
            return;
        }
        Intent curationIntent = new Intent(context, BackgroundCurationService.class);
        startWakefulService(context, curationIntent);
    }
}
