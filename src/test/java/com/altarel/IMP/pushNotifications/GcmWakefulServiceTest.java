/*
 * Checks what GcmWakefulService does with incoming push intents: which notification id it posts,
 * whether it posts at all, and where tapping that notification leads. Each test builds intents
 * with push, hands them to the service directly or through deliver, and reads the posted
 * notification's content intent from the shadowed NotificationManager. tap and the shared-page
 * test start Home with that intent and check the page or dialog shown, then save a screenshot.
 * Tests that need the cloud start CloudStandIn themselves, and tearDown signs out and stops it
 * only when it is running.
 */
package com.altarel.IMP.pushNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.ui.application.AppStart;
import com.altarel.IMP.ui.application.Home;

import android.preference.PreferenceManager;

import cloudstandin.CloudStandIn;
import unnamed.BaseDialog;
import unnamed.GetMoreSpaceDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 6: each push type leads where the code sends it. */
@RunWith(RobolectricTestRunner.class)
public class GcmWakefulServiceTest {

    /** The app's own sender id, from its configuration. */
    private static final String APP_SENDER = EventTracker.SENDER_ID;

    /**
     * Built once per test through Robolectric's service controller, so onCreate has run before the
     * tests call onHandleIntent on it directly.
     */
    private GcmWakefulService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(GcmWakefulService.class).create().get();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Only some tests start the cloud, so signing out and stopping are skipped when it was
        // never started.
        if (CloudStandIn.isRunning()) {
            CloudSignIn.signOut();
            CloudStandIn.stop();
        }
    }

    /** A signed-in free account, the app in the background. */
    private void signedIn() throws Exception {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // The test expects signIn to return null; any non-null return fails the setup before a
        // push is sent.
        assertEquals(null, CloudSignIn.signIn("ann@example.com", "secret"));
    }

    /** The user taps the notification: Home opens with its intent, at phone size. */
    private Home tap(int id) {
        // Qualifiers apply to activities created afterwards, so the phone size is set before Home
        // starts.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        // commit writes synchronously, so the first-run flag is stored before the activity is
        // started two lines down.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        // Reuses the notification's saved intent, with its action, data and extras, but targets
        // Home explicitly; the idle then lets Home's queued start-up work run before the caller
        // checks it.
        Home home = (Home) AppStart.startActivity(contentIntent(id).setClass(RuntimeEnvironment.getApplication(), Home.class));
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private Intent push(String type, String sender) {
        // The extras from, e and a carry the sender, the message type and the text; passing null
        // for type stores a null e extra, which the untyped-message test relies on.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", sender);
        intent.putExtra("e", type);
        intent.putExtra("a", "A message for you");
        return intent;
    }

    /** The notification ids the service posts: 200003 the store listing, 200000 Home. */
    private Intent contentIntent(int id) {
        // Reads the intent inside the notification's PendingIntent through two shadows; if no
        // notification has that id, getNotification yields null and this throws, so each call also
        // checks that the id was posted.
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    /** The message as the system delivers it: to the manifest's receiver, which hands it to the service. */
    private void deliver(Intent message) {
        // The broadcast carries the app package as a category, and the idle lets the registered
        // receiver run before the started service is checked.
        RuntimeEnvironment.getApplication().sendBroadcast(message.addCategory(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records service starts instead of running them, so the test takes the
        // recorded intent, checks it names GcmWakefulService and runs it on the service built in
        // setUp.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmWakefulService.class.getName(), started.getComponent().getClassName());
        service.onHandleIntent(started);
    }

    @Test
    public void upgradeOpensTheStoreListingAndOpenOpensHome() {
        deliver(push("upgr", APP_SENDER));
        // One push posts one notification, which the next line finds under 200003, the id the
        // service uses for store listings.
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(contentIntent(200003).getData().toString().startsWith("market://details?id="));

        // Sent straight to the service, skipping the receiver, since only the notification it
        // posts is under test.
        service.onHandleIntent(push("open", APP_SENDER));
        assertTrue(contentIntent(200000).getComponent().getClassName().endsWith(".Home"));
    }

    @Test
    public void aPushWithoutTypeShowsItsOwnText() {
        // The upgrade push takes 200003 first, so reading 200000 below shows that the untyped
        // message posted its own notification with its own text.
        service.onHandleIntent(push("upgr", APP_SENDER));
        Intent plain = push(null, APP_SENDER);
        plain.putExtra("a", "Your story is ready");
        service.onHandleIntent(plain);
        assertEquals("Your story is ready", String.valueOf(shadowOf(notifications).getNotification(200000)
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
    }

    @Test
    public void unknownSendersAndSharingTypesPostNothingAndAnOfferWithoutAccountOpensHome() {
        // A sender other than the app's own and a share type are both sent; a count of zero covers
        // the two pushes together.
        service.onHandleIntent(push("open", "9999"));
        service.onHandleIntent(push("shar", APP_SENDER));
        assertEquals(0, shadowOf(notifications).size());

        // offers show only to a signed-in free account; otherwise the message opens Home
        service.onHandleIntent(push("offr", APP_SENDER));
        // No cloud was started in this test, so there is no signed-in account and the test reads
        // 200000 rather than the 200003 a signed-in offer uses.
        assertTrue(contentIntent(200000).getComponent().getClassName().endsWith(".Home"));
    }

    /**
     * Native graphics mode lets the screenshot taken at the end draw real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOfferPushOpensTheStorageOffer() throws Exception {
        signedIn();
        Intent offer = push("offr", APP_SENDER);
        // The id extra names the offer; the service puts it into the content URI, as the next
        // assertion checks.
        offer.putExtra("id", "25gb");
        service.onHandleIntent(offer);
        assertEquals("rpcloud://offer/25gb", contentIntent(200003).getDataString());

        Home home = tap(200003);
        assertTrue(BaseDialog.getTopDialog() instanceof GetMoreSpaceDialog);
        AppStart.screenshot(home, "push_offer.png");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSuggestedStoriesPushOpensTheStories() throws Exception {
        Intent open = push("open", APP_SENDER);
        // The pg extra names a page; with sstr the service posts under 200004 and Home opens on
        // its videos page.
        open.putExtra("pg", "sstr");
        service.onHandleIntent(open);

        Home home = tap(200004);
        assertEquals(Home.PAGE_VIDEOS, home.getActivePageId());
        AppStart.screenshot(home, "push_stories.png");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedMediaPushOpensTheSharingPage() throws Exception {
        // signed in through the app's own sign-in, Home open
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        // Signs in and opens Home through the older sign-in path, which the end of this test
        // undoes with signOutOlder.
        Home home = CloudSignIn.openHomeSignedInOlder();
        // a share the cloud does not know: the push's notification opens the shared page
        ShareAuthTask share = new ShareAuthTask();
        // The task's fields are set and its two steps called on this thread, so the share lookup
        // and its notification run in order without an executor.
        share.service = service;
        share.shareId = "gone";
        share.doInBackground();
        share.onPostExecute(null);

        // onNewIntent is protected on Activity, so it is invoked by reflection to hand the
        // notification's intent to the Home already open, as happens when a tap reaches a running
        // activity.
        java.lang.reflect.Method newIntent = android.app.Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        newIntent.setAccessible(true);
        newIntent.invoke(home, contentIntent(200000).setClass(RuntimeEnvironment.getApplication(), Home.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Home.PAGE_SHARED, home.getActivePageId());
        AppStart.screenshot(home, "push_shared.png");
        // the page's people filter reads the people who shared with the account (none yet)
        assertTrue(unnamed.ParticipantUtils.getAllParticipants().isEmpty());
        // Undoes the older sign-in made at the start of this test.
        CloudSignIn.signOutOlder();
    }

    /**
     * Prints a view tree depth-first, one line per view with class, size, visibility, background
     * and any text, indenting two spaces per level.
     */
    static void dump(android.view.View v, String ind) {
        System.out.println("DUMP" + ind + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " bg=" + v.getBackground() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
