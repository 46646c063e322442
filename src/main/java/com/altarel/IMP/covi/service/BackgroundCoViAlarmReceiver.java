/*
 * Schedules a daily background detection pass and starts it when the alarm fires. setAlarm
 * registers an inexact repeating RTC_WAKEUP alarm whose broadcast comes back to this same
 * receiver. onReceive then runs the pass as a charging-only JobScheduler job on SDK 26 and later,
 * and as a wakeful BackgroundCoViService on older releases.
 */
package com.altarel.IMP.covi.service;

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

import com.altarel.util.Logger;

import java.util.Calendar;

public class BackgroundCoViAlarmReceiver extends WakefulBroadcastReceiver {
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    public void setAlarm(Context context) {
        Logger.info("RP-COVI", "BackgroundCoViService setAlarm");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundCoViAlarmReceiver.class);
        // Request code 0 with the same explicit intent gives the same PendingIntent each time, so
        // calling setAlarm again replaces the earlier alarm.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        long curTime = calendar.getTimeInMillis();
        // Only hour and minute are set; seconds and milliseconds keep the current time's values.
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        calendar.set(Calendar.MINUTE, 0);
        long jobTime = calendar.getTimeInMillis();
        // At 10:30, 04:00 today has passed, so the first trigger moves to 04:00 tomorrow. At 02:00
        // it stays at 04:00 today.
        if (curTime > jobTime) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Inexact repeating lets the system shift the daily trigger to batch it with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        ComponentName receiver = new ComponentName(context, BackgroundCoViAlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        // Marks the receiver enabled so the system delivers its broadcasts; DONT_KILL_APP keeps
        // the running process alive.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            // from SDK 26 a receiver may not start a background service: the pass runs as the
            // detection job (its budget is the charging one)
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(new JobInfo.Builder(1002,
                    new ComponentName(context, BackgroundCoViJobService.class)).setRequiresCharging(true).build());
            return;
        }
        Intent startServiceIntent = new Intent(context, BackgroundCoViService.class);
        // On older releases the service is started while the wakeful receiver holds a wake lock.
        startWakefulService(context, startServiceIntent);
    }
}
