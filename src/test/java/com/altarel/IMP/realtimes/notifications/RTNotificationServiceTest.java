package com.altarel.IMP.realtimes.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.ui.application.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RTNotificationServiceTest {

    /** Started with the boot extra (as BootCompleteReceiver starts it), the service arms its daily alarm; the alarm's wake-up posts the story notification that opens Home on it. */
    @Test
    public void dailyAlarmPostsTheStoryNotificationOpeningHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_first_run_done", true).commit();
        ThemeTest.startServices();
        RealTimesGroup story = ThemeTest.madeGroup();
        story.setFlags(story.getFlags() | 0x1000000);   // a look-back story, not notified yet
        story.setDate(new Date());
        MediaLibrary.getInstance().addEntities(Collections.singletonList(story));

        Intent boot = new Intent(context, RTNotificationService.class).putExtra("device_boot", true);
        ServiceController<RTNotificationService> service = Robolectric.buildService(RTNotificationService.class, boot)
                .create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent wake = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        service.withIntent(wake).startCommand(0, 2);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + 20000;
        while (shadowOf(notifications).getNotification(400000) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();   // callbacks posted to the main thread
        }
        Notification posted = shadowOf(notifications).getNotification(400000);
        assertNotNull(posted);
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        assertEquals(story.getPersistentId(), open.getStringExtra("videoPersistentId"));
    }
}
