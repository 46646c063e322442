package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.util.URL;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import cloudstandin.CloudStandIn;
import cloudstandin.SocialStandIn;

/** Job 6: without a Facebook session a post asks for sign-in; after the sign-in it reaches the Graph endpoint. */
@RunWith(RobolectricTestRunner.class)
public class FacebookDeviceTest {

    /**
     * Single-slot arrays let the lambdas, which can only capture effectively final locals, store
     * the callback's error and a completion flag; each callback overwrites result[0], so an
     * assertion reads the latest callback's value.
     */
    private final Exception[] result = new Exception[1];
    private final boolean[] done = new boolean[1];

    @Before
    public void setUp() {
        CloudStandIn.start();
        OpenHome.start();
    }

    @After
    public void tearDown() {
        Session.setTestSignIn(null, null);
        Session.setActiveSession(null);
        CloudStandIn.stop();
    }

    /**
     * Polls for up to 300 rounds of 10 ms, running queued main-looper tasks each round so that
     * callbacks posted to the UI thread fire. It fails if done never turns true, and it resets
     * done so the next wait needs a fresh callback.
     */
    private void waitFor() throws InterruptedException {
        for (int i = 0; i < 300 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the device reports back", done[0]);
        done[0] = false;
    }

    @Test
    public void postAsksForSignInThenPostsWithTheSession() throws Exception {
        FacebookDevice facebook = new FacebookDevice(App.getInstance());
        URL link = new URL("http://127.0.0.1/share/abc");
        DeviceOperationCallback posted = (device, e) -> {
            result[0] = e;
            done[0] = true;
        };
        facebook.fetchFriendMediaWithOptions(link, "Look", null, posted);
        waitFor();
        assertTrue(result[0] instanceof LoginRequiredException);
        assertTrue(SocialStandIn.facebookPosts().isEmpty());

        SocialStandIn.addFacebookUser("fb-token", "42", "Ann", "Archer", "ann@example.com");
        // The granted list joins the basic, read and publish permission sets; the second test
        // grants only basic and read.
        List<String> allowed = new ArrayList<String>(FacebookPermissions.BASIC_PERMISSIONS);
        allowed.addAll(FacebookPermissions.READ_PERMISSIONS);
        allowed.addAll(FacebookPermissions.PUBLISH_PERMISSIONS);
        Session.setTestSignIn("fb-token", allowed);
        HashMap<String, Object> level = new HashMap<String, Object>();
        // fetchDetails reads its options from this map; this test passes connection_level 4 with
        // publish granted, and the next test passes 2 without it.
        level.put("connection_level", 4);
        facebook.fetchDetails(level, (device, e) -> {
            result[0] = e;
            done[0] = true;
        });
        waitFor();
        assertNull(result[0]);
        // Checked before the second post, which is expected to succeed only now that the session
        // is in place.
        assertTrue(facebook.hasExtendedAccess());

        // Same link, message and callback as the first attempt; result[0] still holds the earlier
        // null, but waitFor requires a new callback because it reset done.
        facebook.fetchFriendMediaWithOptions(link, "Look", null, posted);
        waitFor();
        assertNull(result[0]);
        List<JSONObject> posts = SocialStandIn.facebookPosts();
        assertEquals(1, posts.size());
        assertEquals("Look", posts.get(0).getString("message"));
        assertEquals("http://127.0.0.1/share/abc", posts.get(0).getString("link"));
    }

    @Test
    public void enablingTheSignedInDeviceKeepsItConnected() throws Exception {
        FacebookDevice facebook = new FacebookDevice(App.getInstance());
        SocialStandIn.addFacebookUser("fb-token", "42", "Ann", "Archer", "ann@example.com");
        List<String> allowed = new ArrayList<String>(FacebookPermissions.BASIC_PERMISSIONS);
        allowed.addAll(FacebookPermissions.READ_PERMISSIONS);
        Session.setTestSignIn("fb-token", allowed);
        HashMap<String, Object> level = new HashMap<String, Object>();
        level.put("connection_level", 2);
        facebook.fetchDetails(level, (device, e) -> {
            result[0] = e;
            done[0] = true;
        });
        waitFor();
        assertNull(result[0]);

        facebook.setAttribute(Boolean.TRUE, "dev.prop.enabled"); // the enable handler passes no callback
        assertTrue(facebook.isLoggedIn());
    }

    @Test
    public void friendsUploadedAndSharedVideosAreToldApartByTheirGroup() {
        FacebookMediaItems items = FacebookMediaItems.getInstance();
        UploadedVideo video = new UploadedVideo();
        video.setVideoId("v1");
        video.setDuration(12.0);
        // One item is built from an uploaded video and one from an empty post, each tagged with a
        // single group; the two static checks below read the type back from these items alone.
        MediaItem uploaded = items.createFromVideo(video, new AccountInfo(), Collections.singleton(items.getUploadedVideosGroup()));
        MediaItem shared = items.createFromPost(new StreamItem(), new AccountInfo(), Collections.singleton(items.getSharedVideosGroup()));

        assertTrue(FacebookDevice.isFacebookUploadedVideo(uploaded));
        // The shared item's type must come back as 64.
        assertEquals(64, FacebookDevice.getFacebookVideoType(shared));
    }
}
