package com.altarel.IMP.realtimes.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.scanner.MediaScannerTest;
import com.altarel.IMP.scanner.PhoneMediaTest;
import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.ui.application.AppStart;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.application.OpenHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * New-story notifications: new camera videos reach the grouper, the story generator makes a story
 * of them, and the notification service posts the notification that opens Home on that story.
 */
@RunWith(RobolectricTestRunner.class)
public class RTNotificationServiceTest {

    private TimeZone savedZone;

    @Before
    public void setUp() {
        // New stories are announced between 8 AM and 9 PM local time: put the device at noon.
        savedZone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = 12 - utcHour;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(java.util.Locale.ROOT, "GMT%+d", offset)));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        // The service starts its own library and devices; none left open by another test.
        while (MediaLibrary.getInstance() != null) {
            MediaLibrary.releaseInstance();
        }
        DeviceManager.release();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp")
    public void newCameraVideosBecomeAStoryWhoseNotificationOpensHomeOnIt() throws Exception {
        MediaScannerTest.SystemMediaStore.folder = Environment.getExternalStorageDirectory();
        Robolectric.setupContentProvider(MediaScannerTest.SystemMediaStore.class, MediaStore.AUTHORITY);
        PhoneStorage.mountPrimary();
        ActivityController<Home> first = Robolectric.buildActivity(Home.class, new Intent()).setup();
        OpenHome.awaitFirstFullScan();
        // Home starts the service (from SDK 26 the boot receiver may not), as the boot receiver does
        Intent boot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RTNotificationService.class.getName(), boot.getComponent().getClassName());
        ServiceController<RTNotificationService> service = Robolectric.buildService(RTNotificationService.class, boot).create();
        service.startCommand(0, 1);
        first.pause().stop().destroy();

        // Ten videos the camera makes meanwhile; the app opened again lands them.
        for (int i = 0; i < 10; i++) {
            PhoneMediaTest.put("DCIM/Camera/clip" + i + ".mp4");
        }
        AppStart.startHome();

        List<Notification> posted = awaitNotifications();
        assertEquals(1, posted.size());

        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        assertNotNull(open.getStringExtra("videoPersistentId"));
        assertEquals("Story_Ready", open.getStringExtra("Notification_Type"));
        // The story the notification opens is the one the generator added to the library (beside the camera's album).
        MediaQuery stories = new MediaQuery(1);
        stories.addPredicate(new MediaPropertyPredicate(Integer.valueOf(4), MediaItemGroup.GROUP_TYPE, 0));
        assertEquals(1, MediaLibrary.getInstance().countEntities(stories));

        // tapped: Home opens on that story
        Home opened = (Home) AppStart.startActivity(open);
        for (int i = 0; i < 100 && !GalleryViewController.isPresentationActive(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(GalleryViewController.isPresentationActive());
        MediaPresentationInfo info = ((GalleryViewController) ViewController.getActiveDialog()).pageControllerGetPresentationInfo();
        assertEquals(open.getStringExtra("videoPersistentId"), ((RealTimesGroup) info.getInitalItem()).getPersistentId());
        AppStart.screenshot(opened, "story_from_notification.png");
        GalleryViewController.endPresentation();

        service.destroy();
    }

    /** Started with the boot extra (as BootCompleteReceiver starts it), the service arms its daily alarm; the alarm's wake-up posts the story notification that opens Home on it. */
    @Test
    public void dailyAlarmPostsTheStoryNotificationOpeningHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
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

        // destroyed while the worker may still be in its pass (whose library waits swallow an
        // interrupt): the worker ends and onDestroy returns
        service.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse("RTNotifications".equals(thread.getName()) && thread.isAlive());
        }
    }

    /** An unbind (on the main thread) while a wake-up's grouping pass runs does not wait for the pass. */
    @Test
    public void anUnbindDuringAGroupingPassDoesNotWaitForIt() throws Exception {
        OpenHome.start();   // in the foreground the pass goes on to the library's existing groups
        Context context = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(context, RTNotificationService.class).putExtra("device_boot", true);
        ServiceController<RTNotificationService> service = Robolectric.buildService(RTNotificationService.class, boot)
                .create().startCommand(0, 1);
        final RTNotificationService running = service.get();
        Thread unbind = new Thread(new Runnable() {
            public void run() {
                running.onUnbind(null);
            }
        });
        boolean waited;
        // a long pass: the grouper is held, so the pass stays in processExistingGroups
        synchronized (org.robolectric.util.ReflectionHelpers.getField(running, "grouper")) {
            service.withIntent(new Intent(context, RTNotificationService.class).putExtra("wakeup_notification", 0)).startCommand(0, 2);
            Thread worker = null;
            for (int i = 0; i < 200 && (worker == null || worker.getState() != Thread.State.BLOCKED); i++) {
                Thread.sleep(20);
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    worker = "RTNotifications".equals(thread.getName()) ? thread : worker;
                }
            }
            assertEquals(Thread.State.BLOCKED, worker.getState());
            unbind.start();
            unbind.join(2000);
            waited = unbind.isAlive();
        }
        unbind.join();
        service.destroy();
        assertFalse(waited);
    }

    /** Videos from..to-1 that the camera has just made on the device, added to the library. */
    private static void cameraVideos(Device device, int from, int to) {
        List<MediaItem> videos = new ArrayList<MediaItem>();
        for (int i = from; i < to; i++) {
            MediaItem video = new MediaItem();
            video.setPersistentId("clip" + i);
            video.setGlobalPersistentId("clip" + i);
            video.setTitle("clip" + i);
            video.setDeviceId(device.getDeviceId());
            video.setMediaType(0x8000);
            video.setPropertyValue(MediaItem.generationTypeKey, Integer.valueOf(8));
            video.setReleaseDate(new Date());
            videos.add(video);
        }
        MediaLibrary.getInstance().addEntities(videos);
    }

    private static List<Notification> awaitNotifications() throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        for (int i = 0; i < 200 && posted.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            posted = shadowOf(manager).getAllNotifications();
        }
        return posted;
    }

    private static void awaitGrouperIdle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= "RTGrouper".equals(thread.getName()) && thread.getState() != Thread.State.WAITING;
            }
            if (!busy) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** The videos the grouper holds when the service stops are restored at its next start: with one more new video they make the story. */
    @Test
    public void pendingVideosSurviveARestartAndMakeTheStory() throws Exception {
        OpenHome.start();
        Intent boot = new Intent(RuntimeEnvironment.getApplication(), RTNotificationService.class).putExtra("device_boot", true);
        ServiceController<RTNotificationService> service = Robolectric.buildService(RTNotificationService.class, boot)
                .create().startCommand(0, 1);
        cameraVideos(DeviceManager.getInstance().getDevice(1), 0, 9);
        java.io.File saved = RuntimeEnvironment.getApplication().getFileStreamPath("rt_notification_info");
        for (int i = 0; i < 200 && !saved.exists(); i++) {
            Thread.sleep(20);
        }
        service.destroy();

        service = Robolectric.buildService(RTNotificationService.class, boot).create().startCommand(0, 1);
        awaitGrouperIdle();   // its worker has restored the pending videos
        cameraVideos(DeviceManager.getInstance().getDevice(1), 9, 10);

        assertEquals(1, awaitNotifications().size());
        service.destroy();
    }
}
