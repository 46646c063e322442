/*
 * Runs a background Android service that owns one low-priority worker thread and an RTGrouper.
 * When woken, the worker runs a grouping pass (preview story promotion step, lookback, then group
 * processing) and goes back to waiting. Wake-ups come from AlarmManager alarms whose intent
 * restarts this service with a "wakeup_notification" extra. onStartCommand then wakes the worker
 * and sets the next alarm one step later: a day, or a minute in test mode. onCreate initializes
 * the shared managers, registers for the first-run notification and schedules the first alarm once
 * first run is done. The worker and the main thread share running and wakeRequested under lock,
 * and the next alarm time is persisted in AppSettings so a new instance can restore it.
 */
package com.altarel.IMP.realtimes.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;
import unnamed.FirstRunController;
import com.altarel.util.NetworkManager;
import com.altarel.util.FeatureFlags;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class RTNotificationService extends Service implements Runnable, NotificationListener
{
	/**
	 * Hands bound clients the static instance, so getService returns null once the service has
	 * been destroyed.
	 */
	public class LocalBinder extends Binder
	{
		public RTNotificationService getService()
		{
			return RTNotificationService.instance;
		}
	}
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null outside the service's lifetime.
	 */
	private static RTNotificationService instance;
		
	private Thread thread;
	/**
	 * Monitor for the worker's wait; wakeUp, resume and onDestroy change the shared flags and call
	 * notify while holding it.
	 */
	private final Object lock = new Object();
	private boolean running;
	/**
	 * Starts true unless the first start command had a null intent or a device_boot extra; wakeUp
	 * and resume clear it, and isPaused reports true when there is no instance.
	 */
	private boolean paused;
	/**
	 * Set by wakeUp and consumed by the worker, which runs one grouping pass per consumed request;
	 * resume clears it, so its notify only makes the worker recheck.
	 */
	private boolean wakeRequested;
	private LocalBinder binder;
	private RTGrouper grouper;
	/**
	 * Refreshed from DeviceManager on every onStartCommand; null until the first one.
	 */
	private ArrayList<String> notificationIds;
				
	private PendingIntent alarmIntent;
	/**
	 * Epoch milliseconds of the pending alarm, loaded from AppSettings in onCreate; 0 means none
	 * is stored.
	 */
	private long nextAlarmTime;
	
	public static void cancelPreviewStoryPromotions()
	{
		RTGrouper.resetPreviewStoryPromotion();
	}
	
	static RTNotificationService getInstance()
	{
		return instance;
	}
	
	static boolean isPaused()
	{
		return (instance != null ? instance.paused : true);
	}
	
	/**
	 * Does nothing until first run is done. It then reuses the stored alarm time, which
	 * scheduleAlarmAt moves forward if it has passed, or, with none stored, schedules the next
	 * 9:00 from now. It is called from onCreate and again by the first-run notification, so the
	 * alarm is set even when first run finishes after the service starts.
	 */
	private void onFirstRunCompleted()
	{
		boolean hasScheduled = false;
		if (FirstRunController.isFirstRunDone())
		{
			if (nextAlarmTime != 0)
			{
				scheduleAlarmAt(nextAlarmTime);
			}
			else
			{
				long now = System.currentTimeMillis();
				scheduleAlarm(now, 0);
			}
			hasScheduled = true;
		}
		Logger.debug("RP-RTNotifications", "onFirstRunCompletedTriggerEvent() -> " + hasScheduled);
	}
		
	private void wakeUp()
	{
		Logger.debug("RP-RTNotifications", "woke up");
		
		synchronized (lock)
		{
			// Several calls made before the worker wakes collapse into a single pass.
			wakeRequested = true;
			paused = false;
			lock.notify();
		}
	}
	
	ArrayList<String> getNotificationIds()
	{
		return notificationIds;
	}
		
	public void pause()
	{
		Logger.debug("RP-RTNotifications", "paused");
		
		paused = true;
		grouper.clearPendingItems();
	}
	
	public void resume()
	{
		Logger.debug("RP-RTNotifications", "resumed");
		
		synchronized (lock)
		{		
			// A wake-up not yet taken by the worker is cancelled here, so the notified worker runs
			// no pass and waits again.
			wakeRequested = false;
			paused = false;
			lock.notify();
		}
	}
	
	// NotificationListener 
	
	@Override
	public void handleNotification(String notificationName, Object data, Object sender)
	{
		if(notificationName == "didCompleteFirstRun")
		{
			onFirstRunCompleted();
		}
	}
	
	// Service overrides
	
	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.debug("RP-RTNotifications", "onBind");
		return binder;
	}
		
	@Override
	public void onCreate()
	{
		Logger.debug("RP-RTNotifications", "onCreate");
		
		instance = this;
		
		binder = new LocalBinder();
		// Read before the call to onFirstRunCompleted at the end of onCreate, which needs it to
		// restore a stored alarm.
		nextAlarmTime = AppSettings.getLong("next_rt_notifications_time", 0L);
		NotificationCenter.initialize();
		NetworkManager.init(this);
		DeviceManager.initialize(this);
		MediaLibrary.initialize(this);
		MediaScanner.acquire(this);
		ImageManager.initialize(this);
		EventTracker.initialize(this);

		grouper =  new RTGrouper(this);
		if (!DeviceManager.getInstance().isStarted())
		{
			DeviceManager.getInstance().start();
		}

		// Registered before the direct call below, so first-run completion is acted on whether it
		// already happened or comes later.
		NotificationCenter.getInstance().addObserver(this, "didCompleteFirstRun");

		onFirstRunCompleted();
	}
	
	/**
	 * Teardown order: the grouper is stopped, then the worker is stopped and joined, then the
	 * shared managers are released, so the worker's last pass has ended before they go away. The
	 * alarm is cancelled last, so it no longer starts the service.
	 */
	@Override
	public void onDestroy()
	{
		Logger.debug("RP-RTNotifications", "onDestroy");
		NotificationCenter.getInstance().removeObserver(this, "didCompleteFirstRun");
		
		grouper.stop();
		
        try
        {
        	// running is cleared under the lock and the worker notified: an interrupt alone is lost
        	// when the grouping pass swallows it (the library's waits retry on interrupt).
        	synchronized (lock) { running = false; lock.notify(); }

        	if (thread != null)
        	{
                thread.interrupt();				
                thread.join();
        	}
        }
		catch (InterruptedException e)
        {
           // do nothing
		}
		
		thread = null;
		instance = null;
		
		NetworkManager.shutdown();
		MediaScanner.release();
		DeviceManager.release();
		MediaLibrary.releaseInstance();
		ImageManager.release();
		NotificationCenter.release();
		EventTracker.release();
			
		AlarmManager alarm_manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if(alarm_manager != null && alarmIntent != null)
		{
			alarm_manager.cancel(alarmIntent);
		}
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		Logger.debug("RP-RTNotifications", "onRebind");
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is the system restarting the sticky service, so the worker then starts
		// unpaused, as it does with the device_boot extra.
		boolean startThread = (intent == null);
		boolean wakeup = false;
		
		if (intent != null)
		{
			if (intent.hasExtra("device_boot"))
			{
				startThread = true;
			}
			
			if (intent.hasExtra("wakeup_notification"))
			{
				wakeup = true;
			}
		}
			
		Logger.debug("RP-RTNotifications", "onStartCommand(intent: " + intent + ", flags: " + flags + ", startId: " + startId + ") -> " + wakeup);
		
		notificationIds = DeviceManager.getInstance().getNotificationIds(32771);
		
		// Only the first start command creates the worker. On that command a wakeup_notification
		// extra is not acted on, so no pass runs and no new alarm is set.
		if (thread == null)
		{
			running = true;
			paused = !startThread;

			thread = new Thread(this, "RTNotifications");
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		else if (wakeup)
		{
			wakeUp();

			// Example outside test mode: woken at 9:00:05 on Tuesday, now plus one day is
			// Wednesday 9:00:05, which is snapped to Wednesday 9:00:00.
			scheduleAlarm(System.currentTimeMillis(), 1);
		}			
		
		// START_STICKY makes the system recreate the service after it is killed, delivering the
		// null intent handled above.
		return START_STICKY;
    }
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		Logger.debug("RP-RTNotifications", "onUnbind");
		// Unbinding wakes the worker without requesting a pass.
		resume();
		// Returning true asks Android to call onRebind when a client binds again.
		return true;
	}

	/**
	 * The first iteration runs no pass, since pass starts false; after that, a pass runs only
	 * after a wait that found wakeRequested set. The loop ends when onDestroy clears running.
	 */
	public void run()
	{
		boolean pass = false;
		// The pass runs outside the lock, so a wake-up or unbind on the main thread does not wait
		// for it (onDestroy still joins the worker). The flag is checked under the lock before
		// every wait, so a wake-up that arrives during a pass is not lost. Interrupts and spurious
		// wake-ups just loop back to the check.
		while(running)
		{
			if (pass)
			{
				grouper.runPreviewStoryPromotionStep();
				grouper.processLookback();
				grouper.triggerGroupProcessing();
			}
			
			synchronized (lock)
			{
				try
				{
					// Rechecking running here means that a stop made before the worker reached the
					// lock does not leave it waiting forever.
					if (running && !wakeRequested)
					{
						lock.wait();
					}
				}
				catch (InterruptedException e)
				{
				}
				pass = wakeRequested;
				wakeRequested = false;
			}
		}
	}

    /**
     * Computes the next fire time from a base time plus an offset, registers it and persists it.
     * Outside test mode the time is snapped to 9:00:00.000 local, and with offset 0 a base at or
     * after 9:00 moves to the next day: base 14:30 gives tomorrow 9:00, and base 7:10 gives today
     * 9:00. In test mode the offset counts minutes and no snapping happens, so offset 0 fires at
     * the base time.
     */
    protected void scheduleAlarm(long timeOfLastGroupingTask, int daysOffset)
	{
		// program the first fire time
		Intent intentToFire = new Intent();
		intentToFire.setClass(this, RTNotificationService.class);
		intentToFire.putExtra("wakeup_notification", 0);
		// The class, extra and request code are the same each time, so FLAG_UPDATE_CURRENT yields
		// the same PendingIntent and setting it replaces any alarm already registered with it.
		alarmIntent = PendingIntent.getService(this, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Calendar cal = Calendar.getInstance();
        if(FeatureFlags.isTestMode())
        {
            cal.setTimeInMillis(timeOfLastGroupingTask + 60000L * daysOffset);  // offset in minutes
        }
        else
        {
            cal.setTimeInMillis(timeOfLastGroupingTask + 86400000L * daysOffset);  // offset in days

            if(cal.get(Calendar.HOUR_OF_DAY) >= 9 && daysOffset == 0)
            {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }

            cal.set(Calendar.HOUR_OF_DAY, 9);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }

		nextAlarmTime = cal.getTimeInMillis();
		
		Logger.debug("RP-RTNotifications", "setNewAlarm(" + new Date(timeOfLastGroupingTask) + ", " + daysOffset + ") -> " + cal.getTime());
		
		AlarmManager alarm_manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// register the newly programmed alarm
		alarm_manager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, alarmIntent);

		// record the next alarm time
		AppSettings.putLong("next_rt_notifications_time", nextAlarmTime);
	}

	/**
	 * Restores a stored alarm time. A time already past falls back to scheduleAlarm(now, 0), the
	 * next 9:00; a future time is registered exactly, with no 9:00 snapping. Example: stored 9:00
	 * yesterday with now at 8:00 gives 9:00 today.
	 */
	protected void scheduleAlarmAt(long nextNotificationTime)
	{
		long nowTime = System.currentTimeMillis();
		if (nextNotificationTime < nowTime)
		{
			scheduleAlarm(nowTime, 0);
		}
		else
		{
			Intent intentToFire = new Intent();
			intentToFire.setClass(this, RTNotificationService.class);
			intentToFire.putExtra("wakeup_notification", 0);
			alarmIntent = PendingIntent.getService(this, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			AlarmManager alarm_manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			
			// register the newly programmed alarm
			alarm_manager.set(AlarmManager.RTC_WAKEUP, nextNotificationTime, alarmIntent);

			// record the next alarm time
			nextAlarmTime = nextNotificationTime;
			AppSettings.putLong("next_rt_notifications_time", nextAlarmTime);

			Logger.debug("RP-RTNotifications", "setAlarm(" + new Date(nextNotificationTime) + ") -> " + new Date(nextNotificationTime));
		}
	}

}
