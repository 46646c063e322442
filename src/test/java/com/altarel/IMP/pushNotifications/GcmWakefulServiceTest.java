package com.altarel.IMP.pushNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altarel.IMP.eventtracker.EventTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: each push type leads where the code sends it. */
@RunWith(RobolectricTestRunner.class)
public class GcmWakefulServiceTest {

    /** The app's own sender id, from its configuration. */
    private static final String APP_SENDER = EventTracker.SENDER_ID;

    private GcmWakefulService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(GcmWakefulService.class).create().get();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent push(String type, String sender) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", sender);
        intent.putExtra("e", type);
        intent.putExtra("a", "A message for you");
        return intent;
    }

    /** The notification ids the service posts: 200003 the store listing, 200000 Home. */
    private Intent contentIntent(int id) {
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    /** The message as the system delivers it: to the manifest's receiver, which hands it to the service. */
    private void deliver(Intent message) {
        RuntimeEnvironment.getApplication().sendBroadcast(message.addCategory(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmWakefulService.class.getName(), started.getComponent().getClassName());
        service.onHandleIntent(started);
    }

    @Test
    public void upgradeOpensTheStoreListingAndOpenOpensHome() {
        deliver(push("upgr", APP_SENDER));
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(contentIntent(200003).getData().toString().startsWith("market://details?id="));

        service.onHandleIntent(push("open", APP_SENDER));
        assertTrue(contentIntent(200000).getComponent().getClassName().endsWith(".Home"));
    }

    @Test
    public void unknownSendersAndSharingTypesPostNothingAndAnOfferWithoutAccountOpensHome() {
        service.onHandleIntent(push("open", "9999"));
        service.onHandleIntent(push("shar", APP_SENDER));
        assertEquals(0, shadowOf(notifications).size());

        // offers show only to a signed-in free account; otherwise the message opens Home
        service.onHandleIntent(push("offr", APP_SENDER));
        assertTrue(contentIntent(200000).getComponent().getClassName().endsWith(".Home"));
    }
}
