/*
 * Checks the people-detection service under Robolectric with native graphics, with FaceDetector
 * replaced by ShadowFaceDetector. The first test draws a portrait, files it in the media library,
 * sets the consent setting and a charging battery broadcast, then runs the service's handler on
 * its own thread and expects one more person. The second starts the app and signs in, finds the
 * alarm whose intent targets BackgroundCoViAlarmReceiver, and fires it. It then checks that the
 * scheduled job, started by hand, finishes. Both tests share the Robolectric application's sticky
 * broadcasts and settings.
 */
package com.altarel.IMP.covi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.util.URL;

import covi.sdk.client.people.PeopleClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: while the phone charges, the detection service finds the face of a photo and files a person for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFaceDetector.class)
public class BackgroundCoViServiceTest {

    /** A made photo: a face (skin-toned oval, two eyes) on a blue wall. */
    private static File photoWithAFace(Context context) throws Exception {
        // At 120 by 120 the shadow needs at least 120*120/50 = 288 skin-toned pixels. The oval, 60
        // wide and 80 tall, covers roughly 3.14*30*40 ≈ 3770, far above that.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The wall's red of 40 fails the shadow's red > 95 test, so only pixels inside the oval
        // count toward the face.
        canvas.drawColor(Color.rgb(40, 70, 160));
        Paint paint = new Paint();
        // (225,170,140) passes every skin test: red over 95, green over 40, blue over 20, red
        // above green+15 (225 > 185) and above blue, and a spread of 85 over 15.
        paint.setColor(Color.rgb(225, 170, 140));
        canvas.drawOval(30, 20, 90, 100, paint);
        // Black fails the skin test, so the eyes punch two small holes. They sit symmetrically at
        // x 48 and 72, so the mean x stays at the oval's centre of 60.
        paint.setColor(Color.BLACK);
        canvas.drawCircle(48, 50, 4, paint);
        canvas.drawCircle(72, 50, 4, paint);
        // The photo goes in the app's private files folder, and the item's URL points at this
        // file.
        File file = new File(context.getFilesDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact colours reach the detector; the quality argument is
            // ignored for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aPhotoWithAFaceAddsAPerson() throws Exception {
        // Both singletons are set up on the application context before the library is handed the
        // photo.
        Context context = RuntimeEnvironment.getApplication();
        DeviceManager.initialize(context);
        MediaLibrary.initialize(context);
        MediaItem photo = new MediaItem();
        photo.setPersistentId("portrait");
        // The same media type value the curation tests use for their photos.
        photo.setMediaType(0x10000);
        photo.setUrl(new URL(photoWithAFace(context)));
        MediaLibrary.getInstance().addEntities(Collections.singletonList(photo));
        AppSettings.putBoolean("user_covi_tos_enabled", true); // the person agreed to people detection
        // A sticky ACTION_BATTERY_CHANGED is what registerReceiver with a null receiver returns,
        // so any charging check reads BATTERY_STATUS_CHARGING from it.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The count is taken first, so the assertion holds even if people were stored earlier.
        int before = PeopleClient.getInstance().getAllPeople().people.size();

        // Building through Robolectric runs onCreate; the handler is then called directly, without
        // a start command.
        final BackgroundCoViService service = Robolectric.buildService(BackgroundCoViService.class).create().get();
        final Intent start = new Intent(context, BackgroundCoViService.class);
        Thread worker = new Thread(() -> service.onHandleIntent(start)); // the service's own worker thread
        worker.start();
        // The join gives up after 20 s, so a detection that hangs fails the isAlive check instead
        // of blocking the run.
        worker.join(20000); // it returns once detection ends

        assertFalse(worker.isAlive());
        // The shadow reports at most one face per bitmap, so one photo can add only one person.
        assertEquals(before + 1, PeopleClient.getInstance().getAllPeople().people.size());
    }

    @Test
    public void theAppArmsDetectionWhichEndsAtOnceWithNothingPending() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Starts the cloud service with one account for the side-panel sign-in. It is stopped in
        // the finally block.
        cloudstandin.CloudStandIn.start();
        cloudstandin.CloudStandIn.createAccount("ann@example.com", "secret", "free");
        try {
            com.altarel.IMP.ui.application.Home home = com.altarel.IMP.ui.application.OpenHome.start();
            com.altarel.IMP.device.cloud.CloudSignIn.signInFromSidePanel(home, "ann@example.com", "secret");
            AppSettings.putBoolean("user_covi_tos_enabled", true); // the person agreed to people detection

            // the app armed the daily detection alarm at start; it goes off
            android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The loop keeps the last alarm whose saved intent names the receiver class. Other
            // alarms are skipped, and null is left if none match, which fails the message
            // assertion.
            android.app.PendingIntent alarm = null;
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm scheduled : org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms()) {
                Intent fired = org.robolectric.Shadows.shadowOf(scheduled.operation).getSavedIntent();
                if (fired.getComponent() != null && BackgroundCoViAlarmReceiver.class.getName().equals(fired.getComponent().getClassName())) {
                    alarm = scheduled.operation;
                }
            }
            org.junit.Assert.assertNotNull("the detection alarm is armed", alarm);
            // send delivers the saved broadcast, and idling the main looper lets the receiver run.
            alarm.send();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

            // the alarm schedules the detection job (SDK 26 and later), which the system runs; with
            // no photo pending, it ends at once
            android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // get(0) expects the detection job to be the first pending job; an empty list throws
            // here.
            assertEquals(BackgroundCoViJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
            BackgroundCoViJobService job = Robolectric.buildService(BackgroundCoViJobService.class).create().get();
            // JobParameters has no public constructor, so it is built by reflection. The parameter
            // types must match the platform's hidden constructor exactly or the call fails; 1002
            // fills the job id slot.
            android.app.job.JobParameters params = org.robolectric.util.ReflectionHelpers.callConstructor(android.app.job.JobParameters.class,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, null),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, null),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 1002),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.PersistableBundle.class, null),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.ClipData.class, null),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.net.Uri[].class, null),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String[].class, null),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.net.Network.class, null));
            // Under the JobService contract, true means the work goes on elsewhere and jobFinished
            // is called later.
            org.junit.Assert.assertTrue(job.onStartJob(params));
            // Polls for up to 200 × 20 ms = 4 s, idling the main looper each time so that
            // callbacks posted to it run.
            for (int i = 0; i < 200 && !org.robolectric.Shadows.shadowOf(job).getIsJobFinished(); i++) {
                Thread.sleep(20);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            org.junit.Assert.assertTrue(org.robolectric.Shadows.shadowOf(job).getIsJobFinished());
        } finally {
            // This runs in finally, so a failed assertion still signs out and stops the service
            // before later tests.
            com.altarel.IMP.device.cloud.CloudSignIn.signOutOlder();
            cloudstandin.CloudStandIn.stop();
        }
    }
}
