/*
 * Covers the background curation pass under Robolectric with native graphics. Photos are drawn as
 * PNGs in the cache folder and added to the media library, and a sticky battery broadcast sets the
 * power state before each pass. One test drives the receiver and the scheduled job and compares
 * the saved scores. Another runs the intent service on a nearly empty battery and checks which
 * photo stays unscored. The other two check that the wake lock handed over below SDK 26 is
 * released, and that starting the app arms a daily alarm aimed at the receiver.
 */
package com.altarel.IMP.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Curation job: the nightly alarm schedules the curation job (SDK 26 and later), which judges the library's photos
 * that are not curated yet and saves their scores; a sharp photo scores above a flat one. On
 * battery, the battery level caps how many photos (newest first) a pass takes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundCurationServiceTest {

    /**
     * Kept so tearDown can destroy whichever intent service a test built. It stays null in tests
     * that never build one.
     */
    private IntentServiceController<BackgroundCurationService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * With sharp set, the photo is a checkerboard of dark (30) and light (200) squares 16 pixels
     * wide, giving hard edges; without it, the photo is one flat grey. For example, (20,5) gives
     * 20/16+5/16 = 1, odd, so it is light.
     */
    private static MediaItem photo(Application app, String name, boolean sharp) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                bitmap.setPixel(x, y, sharp && ((x / 16 + y / 16) % 2 == 0) ? Color.rgb(30, 30, 30) : Color.rgb(200, 200, 200));
            }
        }
        // The file's lastModified becomes the release date, so photos written later count as newer
        // unless a test overrides it.
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaItem item = new MediaItem();
        item.setPersistentId(name);
        item.setTitle(name);
        item.setDeviceId("local");
        // This is the media type the later query filters photos by.
        item.setMediaType(0x10000);
        item.setReleaseDate(new Date(file.lastModified()));
        // The asset URL points at the PNG, which is where the pixels are read from.
        item.setAssetUrl(URL.fromFile(file));
        return item;
    }

    @Test
    public void nightlyAlarmCuratesTheLibrarysPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceManager.initialize(app);
        MediaLibrary.initialize(app);
        List<MediaItem> items = new ArrayList<MediaItem>();
        items.add(photo(app, "sharp", true));
        items.add(photo(app, "flat", false));
        MediaLibrary.getInstance().addEntities(items);
        // Charging, so the battery cap from the second test does not limit this pass and both
        // photos are taken.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        // The receiver is called directly with an explicit intent instead of waiting for the
        // alarm.
        new BackgroundCurationAlarmReceiver().onReceive(app, new Intent(app, BackgroundCurationAlarmReceiver.class));
        // from SDK 26 the alarm schedules the curation job, which the system runs
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Exactly one job must be pending, and it must be the curation job service.
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(BackgroundCurationJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        BackgroundCurationJobService job = Robolectric.buildService(BackgroundCurationJobService.class).create().get();
        // The job gets no parameters here. True means it goes on asynchronously, so the loop below
        // waits for jobFinished.
        assertTrue(job.onStartJob(null));
        // Polls for up to 4 s, idling the main looper so callbacks posted to it run.
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(job).getIsJobFinished());

        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(0x10000), MediaItem.MEDIA_TYPE, 8));
        List<MediaItem> photos = MediaQueryResult.toList(MediaLibrary.getInstance().queryAll(query));
        assertEquals(2, photos.size());
        // Query order is not relied on, so the sharp photo is picked by its title.
        MediaItem sharp = photos.get(0).getTitle().equals("sharp") ? photos.get(0) : photos.get(1);
        MediaItem flat = sharp == photos.get(0) ? photos.get(1) : photos.get(0);
        assertTrue(sharp.isCurated() && flat.isCurated());
        // The checkerboard's edges must earn a higher score than the flat grey.
        assertTrue(sharp.getCurationScore() > flat.getCurationScore());
    }

    @Test
    public void onBatteryTheLevelCapsThePass() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceManager.initialize(app);
        MediaLibrary.initialize(app);
        MediaItem older = photo(app, "older", true);
        // Fixed dates of 1000 and 2000 ms make the newer photo certain, whatever the file
        // timestamps are.
        older.setReleaseDate(new Date(1000L));
        MediaItem newer = photo(app, "newer", true);
        newer.setReleaseDate(new Date(2000L));
        List<MediaItem> items = new ArrayList<MediaItem>();
        items.add(older);
        items.add(newer);
        MediaLibrary.getInstance().addEntities(items);
        // Discharging at level 1, the tightest cap. The assertions show it lets one photo through,
        // the newest.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 1));

        // handleIntent runs the pass synchronously on this thread. The controller is stored so
        // that tearDown destroys it.
        service = Robolectric.buildIntentService(BackgroundCurationService.class,
                new Intent(app, BackgroundCurationService.class)).create().handleIntent();

        MediaQuery query = new MediaQuery(0);
        // This matches the photos the pass left without a score. Only the older one should remain,
        // because the newer came first.
        query.addPredicate(new MediaPropertyPredicate(null, MediaItem.curationScoreKey, 0));
        List<MediaItem> left = MediaQueryResult.toList(MediaLibrary.getInstance().queryAll(query));
        assertEquals(1, left.size());
        assertEquals("older", left.get(0).getTitle());
    }

    /** Below SDK 26 the alarm hands the pass to the service under a wake lock, given back when the pass ends. */
    @Test
    public void theHandoffsWakeLockIsReleasedAfterThePass() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceManager.initialize(app);
        MediaLibrary.initialize(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // what BackgroundCurationAlarmReceiver.onReceive does below SDK 26
        BackgroundCurationAlarmReceiver.startWakefulService(app, new Intent(app, BackgroundCurationService.class));
        // startWakefulService acquires a wake lock before starting the service, and
        // ShadowPowerManager records the latest one.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The exact intent the receiver started carries the wake lock's id extra. Handing that
        // intent to the service lets it release that lock when the pass ends.
        service = Robolectric.buildIntentService(BackgroundCurationService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Once the app has started, the nightly alarm that starts the curation is armed, daily. */
    @Test
    public void appStartArmsTheNightlyAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting Home runs the app's startup path, which arms its alarms.
        OpenHome.start();

        ShadowAlarmManager.ScheduledAlarm nightly = null;
        // Other scheduled alarms are ignored; only one whose saved intent names the curation
        // receiver is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent wake = shadowOf(alarm.operation).getSavedIntent();
            if (wake.getComponent() != null && BackgroundCurationAlarmReceiver.class.getName().equals(wake.getComponent().getClassName())) {
                nightly = alarm;
            }
        }
        assertNotNull(nightly);
        // The repeat interval must be exactly AlarmManager.INTERVAL_DAY, which is 86,400,000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY, nightly.interval);
    }
}
