/*
 * Runs the share dialog end to end against CloudStandIn and SocialStandIn. setUp opens a signed-in
 * Home and adds a photo to the cloud; openShareDialog runs the share action on that photo through
 * MediaItemManager, so the dialog comes up as the top BaseDialog. Tests then type recipients or
 * turn on the Twitter or Facebook toggle, press share, and poll those services until the share,
 * mail, tweet or post appears, idling the main looper each round. tearDown signs out and stops the
 * cloud service after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.ui.view.ShareRecipientEditTextView;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** Job 2: the older share action opens the share dialog; a typed contact gets the item shared through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * Id CloudStandIn gave the photo added in setUp; the dialog's item, the recipient lookups and
     * the share link checks all key on it.
     */
    private String mediaId;
    /**
     * The signed-in Home; screenshots and string lookups use it, and deliverToHome hands intents
     * to it.
     */
    private com.altarel.IMP.ui.application.Home home;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // Home is up and signed in before the photo is added; the returned id is how every later
        // cloud query names the photo.
        home = CloudSignIn.openHomeSignedInOlder();
        mediaId = CloudStandIn.addMedia("ann@example.com", new JSONObject(
                "{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Dog\",\"file_name\":\"dog.jpg\",\"file_size\":2048}"));
    }

    @After
    public void tearDown() {
        // Signs out before the cloud service stops, undoing setUp in reverse order.
        CloudSignIn.signOutOlder();
        CloudStandIn.stop();
    }

    /** The share action on the cloud photo, as the older pages run it: the share dialog it opens. */
    private ShareDialog openShareDialog(final boolean[] ended) {
        // The item is built by hand to match the cloud's listing of the photo: its persistent id
        // is the cloud id, its global id comes from file name and size, and its device id and
        // artwork URL point at the cloud.
        MediaItem item = new MediaItem();
        item.setPersistentId(mediaId);
        item.setGlobalPersistentId(GpidHelper.buildGpid("dog.jpg", "2048")); // as the cloud's listing gives it
        item.setDeviceId("RPCLOUD");
        item.setTitle("Dog");
        item.setArtworkUrl(new com.altarel.util.URL(CloudStandIn.getBaseUrl() + "/files/get_thumbnail?id=" + mediaId));
        item.setMediaType(0x10000);
        item.setPropertyValue(MediaItem.attributesKey, Integer.valueOf(8));
        // processItems starts the share operation on a one-item selection; the listener only
        // records, through the caller's array, that the operation ended.
        MediaItemManager.getInstance().processItems(new SelectionSet(item), new OperationListener() {
            @Override
            public void onResult(MediaItemManager mgr, int operation, String name, List<MediaLibraryItem> completed,
                    List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions) {
                ended[0] = true;
            }
        });
        // One idle lets the posted dialog come up; the assertion fails the test if anything but a
        // ShareDialog is on top.
        idle();
        BaseDialog dialog = BaseDialog.getTopDialog();
        assertTrue(dialog instanceof ShareDialog);
        return (ShareDialog) dialog;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void typedContactGetsTheItemSharedThroughTheCloud() throws Exception {
        final boolean[] ended = { false };
        ShareDialog dialog = openShareDialog(ended);
        // The trailing semicolon closes the typed address as one recipient entry.
        ShareRecipientEditTextView entry = (ShareRecipientEditTextView) dialog.getView().findViewById(R.id.sd_receiver_entry);
        entry.append("bob@example.com;");
        idle();
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "share_dialog_email.png");
        // Share closes the dialog, and the operation's listener must have run by the next idle,
        // before any cloud reply is awaited.
        dialog.getView().findViewById(R.id.sd_button_share).performClick();
        idle();
        assertTrue("closing the dialog ends the share action", ended[0]);
        // Up to 200 rounds of 50 ms, about ten seconds, wait for the cloud to record any recipient
        // for the photo.
        for (int i = 0; i < 200 && CloudStandIn.shareRecipients(mediaId).isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        boolean bob = false;
        for (JSONObject recipient : CloudStandIn.shareRecipients(mediaId)) {
            // Passes if any recorded recipient has the typed address; other recipients on the
            // share do not fail it.
            bob |= "bob@example.com".equals(recipient.optString("email"));
        }
        assertTrue(bob);
        // and the share mail with the item's link reaches the mail relay
        for (int i = 0; i < 200 && cloudstandin.SocialStandIn.mails().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        List<java.util.Map<String, String>> mails = cloudstandin.SocialStandIn.mails();
        assertEquals(1, mails.size());
        assertEquals("bob@example.com", mails.get(0).get("emailTo"));
        // The mailed link must be the very share link the cloud holds for this photo.
        assertEquals(CloudStandIn.shareLink(mediaId), mails.get(0).get("clipUrl"));
    }

    /** After a share, the dialog lists the recipient among the recent ones: the row shows the name it binds and its toggle. */
    @Test
    public void theLastRecipientIsListedWithItsNameAndToggle() throws Exception {
        // A first dialog shares to one address, and the loop below waits until the cloud records
        // it before a second dialog opens.
        ShareDialog dialog = openShareDialog(new boolean[1]);
        ((ShareRecipientEditTextView) dialog.getView().findViewById(R.id.sd_receiver_entry)).append("bob@example.com;");
        idle();
        dialog.getView().findViewById(R.id.sd_button_share).performClick();
        for (int i = 0; i < 200 && CloudStandIn.shareRecipients(mediaId).isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        // A second share action on the same photo opens a fresh dialog, whose recent list should
        // now hold the earlier recipient.
        android.widget.ListView recent = (android.widget.ListView) openShareDialog(new boolean[1]).getView().findViewById(R.id.sd_recent_list);
        // Rows exist only once the list has laid out its adapter's data, so up to 100 rounds of 20
        // ms wait for a first child.
        for (int i = 0; i < 100 && recent.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        android.view.View row = recent.getChildAt(0);
        android.widget.TextView name = (android.widget.TextView) row.findViewById(R.id.ci_contact_name);
        // The row's name field must read exactly "bob" and be shown, and the row's toggle must be
        // shown too.
        assertEquals("bob", name.getText().toString());
        assertTrue(name.isShown());
        assertTrue(row.findViewById(R.id.ci_toggle_button).isShown());
    }

    @Test
    public void withATwitterTokenTheShareTweetsTheItemsLink() throws Exception {
        // Registers a Twitter user for the token and stores that same token in the app settings,
        // so the toggle can sign in without any sign-in page.
        cloudstandin.SocialStandIn.addTwitterUser("tw-token", 77, "Ann Archer", "ann");
        com.altarel.IMP.configuration.AppSettings.setString(com.altarel.IMP.device.twitter.TwitterClient.ACCESS_TOKEN_SETTING, "tw-token");
        ShareDialog dialog = openShareDialog(new boolean[1]);
        dialog.twitterToggle.performClick(); // the Twitter sign-in finds the token and its account, and turns the toggle on
        // idleFor advances the looper's clock 100 ms each round, so delayed posts from the sign-in
        // run too, not only those already due.
        for (int i = 0; i < 100 && !dialog.twitterToggle.isChecked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(dialog.twitterToggle.isChecked());
        ((android.widget.EditText) dialog.getView().findViewById(R.id.sd_message)).setText("Look");
        dialog.getView().findViewById(R.id.sd_button_share).performClick();
        for (int i = 0; i < 200 && cloudstandin.SocialStandIn.tweets().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        List<JSONObject> tweets = cloudstandin.SocialStandIn.tweets();
        assertEquals(1, tweets.size());
        // The tweet text is the typed message, one space, then the photo's share link.
        assertEquals("Look " + CloudStandIn.shareLink(mediaId), tweets.get(0).getString("text"));
    }

    /** Turns the Twitter toggle on without a token; answers the sign-in page it opens. */
    private static android.app.Dialog openTwitterSignIn(ShareDialog dialog) throws InterruptedException {
        // With no stored token the toggle brings up an OAuthDialog; the latest dialog is polled up
        // to 100 times at 50 ms and returned as found, so a caller's cast fails if no sign-in page
        // came up.
        dialog.twitterToggle.performClick();
        android.app.Dialog page = null;
        for (int i = 0; i < 100 && !((page = org.robolectric.shadows.ShadowDialog.getLatestDialog()) instanceof OAuthDialog); i++) {
            Thread.sleep(50);
            idle();
        }
        return page;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void withNoTokenTheTwitterToggleSignsInOnTheSignInPageAndTheShareTweets() throws Exception {
        cloudstandin.SocialStandIn.setTwitterAccount(77, "Ann Archer", "ann"); // who signs in on the page
        ShareDialog dialog = openShareDialog(new boolean[1]);
        android.app.Dialog page = openTwitterSignIn(dialog);
        // The web view's last loaded URL must be the cloud's Twitter authorize address with a
        // request token attached.
        android.webkit.WebView web = ((OAuthDialog) page).webView;
        String address = shadowOf(web).getLastLoadedUrl();
        assertTrue(address, address.startsWith(CloudStandIn.getBaseUrl() + "/twitter/oauth/authorize?oauth_token="));
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "twitter_sign_in_page.png");
        // the page's redirect, as the web view follows it (Robolectric's web view loads nothing)
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
        // Redirects are turned off so the Location header, the address the page sends the web view
        // to next, can be read and handed on.
        c.setInstanceFollowRedirects(false);
        // Handing the redirect target to the dialog's web view client as a page start is what
        // finishes the sign-in; the toggle is then polled until it turns on.
        shadowOf(web).getWebViewClient().onPageStarted(web, c.getHeaderField("Location"), null);
        for (int i = 0; i < 100 && !dialog.twitterToggle.isChecked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(dialog.twitterToggle.isChecked());
        // A finished sign-in must leave TwitterClient holding an access token, not only the toggle
        // checked.
        assertTrue(com.altarel.IMP.device.twitter.TwitterClient.getInstance().hasAccessToken());
        ((android.widget.EditText) dialog.getView().findViewById(R.id.sd_message)).setText("Look");
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "twitter_toggle_on.png");
        dialog.getView().findViewById(R.id.sd_button_share).performClick();
        for (int i = 0; i < 200 && cloudstandin.SocialStandIn.tweets().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Look " + CloudStandIn.shareLink(mediaId), cloudstandin.SocialStandIn.tweets().get(0).getString("text"));
    }

    @Test
    public void denyingOnTheTwitterSignInPageClosesItAndLeavesTheToggleOff() throws Exception {
        ShareDialog dialog = openShareDialog(new boolean[1]); // no account signs in: the page denies
        android.app.Dialog page = openTwitterSignIn(dialog);
        android.webkit.WebView web = ((OAuthDialog) page).webView;
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        // The same redirect hand-off as the sign-in test; one idle must be enough for the page to
        // close, and the toggle must stay off.
        shadowOf(web).getWebViewClient().onPageStarted(web, c.getHeaderField("Location"), null);
        idle();
        assertTrue(!page.isShowing());
        assertTrue(!dialog.twitterToggle.isChecked());
    }

    @Test
    public void withAFacebookSessionTheSharePostsToTheGraph() throws Exception {
        cloudstandin.SocialStandIn.addFacebookUser("fb-token", "42", "Ann", "Archer", "ann@example.com");
        // The test sign-in grants every group FacebookPermissions lists, basic, read and publish,
        // so a missing permission is not why the first toggle stays off.
        List<String> allowed = new java.util.ArrayList<String>(FacebookPermissions.BASIC_PERMISSIONS);
        allowed.addAll(FacebookPermissions.READ_PERMISSIONS);
        allowed.addAll(FacebookPermissions.PUBLISH_PERMISSIONS);
        com.facebook.Session.setTestSignIn("expired-token", allowed); // a token the Graph refuses: the toggle stays off
        try {
            ShareDialog dialog = openShareDialog(new boolean[1]);
            dialog.facebookToggle.performClick();
            // No early exit here: it always waits the full twenty rounds, so a toggle that turns
            // on late is still caught.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            assertTrue(!dialog.facebookToggle.isChecked());
            com.facebook.Session.setTestSignIn("fb-token", allowed); // the host's sign-in, as the person grants it
            dialog.facebookToggle.performClick(); // the Facebook sign-in opens the session and turns the toggle on
            for (int i = 0; i < 100 && !dialog.facebookToggle.isChecked(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            assertTrue(dialog.facebookToggle.isChecked());
            ((android.widget.EditText) dialog.getView().findViewById(R.id.sd_message)).setText("Look");
            dialog.getView().findViewById(R.id.sd_button_share).performClick();
            for (int i = 0; i < 200 && cloudstandin.SocialStandIn.facebookPosts().isEmpty(); i++) {
                Thread.sleep(50);
                idle();
            }
            List<JSONObject> posts = cloudstandin.SocialStandIn.facebookPosts();
            assertEquals(1, posts.size());
            assertEquals("Look", posts.get(0).getString("message"));
        } finally {
            // The test sign-in and active session are set through static calls, so both are
            // cleared in finally; a failed run does not leave Facebook signed in for later tests.
            com.facebook.Session.setTestSignIn(null, null);
            com.facebook.Session.setActiveSession(null);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void shareIsOfferedForAnOwnCloudVideoAndOpensTheShareDialog() throws Exception {
        // This video is not built by hand like setUp's photo: the test must find the library's own
        // record of it.
        CloudStandIn.addMedia("ann@example.com", new JSONObject(
                "{\"type\":\"video\",\"media_type\":\"video\",\"title\":\"Trip\",\"file_name\":\"trip.mp4\",\"file_size\":4096}"));
        List<?> found = java.util.Collections.emptyList();
        for (int i = 0; i < 300 && found.isEmpty(); i++) { // the cloud device's next sync brings it into the library
            Thread.sleep(50);
            idle();
            // Looked up by the global id built from file name and size, the same key
            // openShareDialog sets by hand; up to 300 rounds of 50 ms allow about fifteen seconds.
            found = MediaLibrary.getInstance().queryEntities(LibraryQuery.forName(GpidHelper.buildGpid("trip.mp4", "4096")));
        }
        MediaItem trip = (MediaItem) found.get(0);
        // the item's actions, as its menu lists them: share is among them, and taken
        MediaActionManager actions = new MediaActionManager(null, null, new SelectionSet(trip), null);
        Menu menu = new Menu();
        actions.populateMenu(menu);
        List<String> labels = new java.util.ArrayList<String>();
        for (MenuItem entry : menu.getItems()) {
            labels.add(entry.getText());
        }
        assertTrue(labels.toString(), labels.contains(home.getString(R.string.action_share)));
        // performShare runs the same action directly, and one idle must bring a ShareDialog to the
        // top.
        actions.performShare();
        idle();
        assertTrue(String.valueOf(BaseDialog.getTopDialog()), BaseDialog.getTopDialog() instanceof ShareDialog);
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "share_cloud_video.png");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void phoneVideosSentFromAnotherAppAndSharedByMailEachMailALinkToTheirBytes() throws Exception {
        cloudstandin.LibraryServicesStandIn.start(home); // the web video service the share uploads to
        try {
            shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE); // as the person granted them at the first start
            // mailed and videos are filled at the same index n, so each link is later checked
            // against the bytes of the video it was sent for.
            String[] mailed = new String[2];
            byte[][] videos = new byte[2][];
            int n = 0;
            for (String name : new String[] { "kite", "surf" }) {
                // another app sends the video: the launcher activity hands it on to Home, which offers it for sharing
                android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                        .setClass(home, com.altarel.IMP.ui.application.MinimumPermissionsValidationActivity.class).setType("video/mp4")
                        .putExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(
                                new java.io.File(com.altarel.IMP.device.DeviceManager.getInstance().getLocalDevice().getRootDir(), name + ".mp4")));
                // The launcher runs, and the activity it starts next is read from its shadow and
                // handed on by hand.
                android.app.Activity launcher = com.altarel.IMP.ui.application.AppStart.startActivity(send);
                idle();
                videos[n] = CollectionsFragmentTest.putPhoneVideo(name, 11 + n); // filed after the launcher's start (it rescans the folder)
                // The top dialog before delivery is kept so the loop waits for a new ShareDialog
                // whose view is built, not the one the previous round left.
                BaseDialog before = BaseDialog.getTopDialog();
                // The launcher's next intent goes to the running Home instead of starting a second
                // Home.
                deliverToHome(shadowOf(launcher).getNextStartedActivity());
                BaseDialog dialog = null;
                // Up to 100 rounds, each idleFor moving the clock 100 ms, so delayed work from the
                // new intent runs.
                for (int i = 0; i < 100 && !((dialog = BaseDialog.getTopDialog()) instanceof ShareDialog && dialog != before && dialog.getView() != null); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                }
                assertTrue(String.valueOf(dialog), dialog instanceof ShareDialog);
                ((ShareRecipientEditTextView) dialog.getView().findViewById(R.id.sd_receiver_entry)).append(name + "@example.com;");
                idle();
                com.altarel.IMP.ui.application.AppStart.screenshot(home, "share_phone_video_" + name + ".png");
                dialog.getView().findViewById(R.id.sd_button_share).performClick();
                // Mails pile up across rounds, so the wait is for the list to grow past n, and
                // mail n must be this round's.
                for (int i = 0; i < 200 && cloudstandin.SocialStandIn.mails().size() <= n; i++) {
                    Thread.sleep(50);
                    idle();
                }
                assertEquals(n + 1, cloudstandin.SocialStandIn.mails().size());
                assertEquals(name + "@example.com", cloudstandin.SocialStandIn.mails().get(n).get("emailTo"));
                mailed[n] = cloudstandin.SocialStandIn.mails().get(n).get("clipUrl");
                n++;
            }
            // each mail's link brings that video's bytes
            org.junit.Assert.assertArrayEquals(videos[0], readAll(mailed[0]));
            org.junit.Assert.assertArrayEquals(videos[1], readAll(mailed[1]));
        } finally {
            cloudstandin.LibraryServicesStandIn.stop();
        }
    }

    /** The running Home gets the intent as the system hands it to a singleTop activity: paused, the new intent, resumed. */
    private void deliverToHome(android.content.Intent intent) {
        // performPause and performResume are reached by reflection; the pause comes before
        // onNewIntent, as Android delivers new intents to paused activities, and performResume is
        // looked up with a boolean and a String, given false and "new intent".
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, home, "performPause");
        new android.app.Instrumentation().callActivityOnNewIntent(home, intent);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, home, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "new intent"));
    }

    private static byte[] readAll(String address) throws Exception {
        // The whole response is read into memory; try-with-resources closes the stream even if
        // reading fails.
        try (java.io.InputStream in = new java.net.URL(address).openStream()) {
            return in.readAllBytes();
        }
    }
}
