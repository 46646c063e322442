/*
 * Runs the comments screen for one photo against the CloudStandIn server. Each test starts with
 * the account signed in through CloudSignIn and ends with a sign-out. The first test posts a
 * comment, polls until the RecyclerView adapter holds it, and checks its text; it then likes twice
 * and checks that the like count is one on both the server and SocialInfoManager. The second taps
 * post twice and checks that a single comment reached the server. The last has a second account
 * comment through direct HTTP calls, signs in through the older cloud device, posts two comments,
 * and reads each row's author name and the like label.
 */
package com.altarel.IMP.ui.viewcontroller.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewControllerTest;
import com.altarel.IMP.medialibrary.ShareItemToEvent;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.app.cloud.social.SocialInfoManager;
import cloudstandin.CloudStandIn;

/** Job 7: a comment posted on a shared item shows in the comments list; a like counts once. */
@RunWith(RobolectricTestRunner.class)
public class CommentsViewControllerTest {

    /**
     * The item carries the server's photo id, which every server read in these tests uses.
     */
    private MediaItem item;
    /**
     * One share event serves every call, so setMedia, setLiked and getSocialInfo all refer to the
     * same item-and-event pair.
     */
    private final ShareEvent event = new ShareItemToEvent();

    @Before
    public void signIn() throws Exception {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        String id = CloudStandIn.addMedia("ann@example.com", new JSONObject(
                "{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Dog\",\"file_name\":\"dog.jpg\",\"file_size\":2048}"));
        OpenHome.start();
        // signIn returns null on success.
        assertNull(CloudSignIn.signIn("ann@example.com", "secret"));
        item = new MediaItem();
        item.setPersistentId(id);
        item.setTitle("Dog");
        item.setMediaType(0x10000);
    }

    @After
    public void tearDown() {
        CloudSignIn.signOut();
        CloudStandIn.stop();
    }

    /** The item's comments screen with "Nice dog" typed into its entry. */
    private CommentsViewController openWithTypedComment() {
        // The screen is shown and idled so its content view exists before the entry is filled;
        // pressing post is left to the caller.
        CommentsViewController comments = new CommentsViewController();
        comments.setMedia(item, event);
        comments.showModal(null);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) comments.getContentView().findViewById(R.id.comment_entry)).setText("Nice dog");
        return comments;
    }

    @Test
    public void postedCommentShowsInTheListAndALikeCountsOnce() throws Exception {
        CommentsViewController comments = openWithTypedComment();
        comments.getContentView().findViewById(R.id.post_button).performClick();
        final RecyclerView list = (RecyclerView) comments.getContentView().findViewById(R.id.comments_table);
        final boolean[] shown = { false };
        // Up to 200 rounds of 20 ms (about 4 s), idling the main looper each time, until the
        // adapter holds exactly one item.
        for (int i = 0; i < 200 && !shown[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown[0] = list.getAdapter().getItemCount() == 1;
        }
        assertTrue("the posted comment is listed", shown[0]);
        // measure(0, 0) passes unspecified specs; with the layout at 480 by 800 this binds the
        // rows, so the comment text can be read from child 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView text = (TextView) list.getChildAt(0).findViewById(R.id.comment);
        assertEquals("Nice dog", text.getText().toString());

        // Liking twice must count once: the server's like_count and the local social info both end
        // at 1.
        SocialInfoManager.getInstance().setLiked(item, event, true);
        SocialInfoManager.getInstance().setLiked(item, event, true);
        final boolean[] liked = { false };
        // This loop does not idle the main looper; it only polls the server until the like
        // arrives.
        for (int i = 0; i < 200 && !liked[0]; i++) {
            Thread.sleep(20);
            liked[0] = CloudStandIn.media(item.getPersistentId()).optInt("like_count") > 0;
        }
        assertEquals(1, CloudStandIn.media(item.getPersistentId()).optInt("like_count"));
        assertEquals(1, SocialInfoManager.getInstance().getSocialInfo(item, event).getLikeCount());
    }

    @Test
    public void tappingPostTwiceQuicklyPostsTheCommentOnce() throws Exception {
        CommentsViewController comments = openWithTypedComment();
        // Two taps with no idle between them. After about 2 s of idling, the server's
        // comment_count must still be 1.
        comments.getContentView().findViewById(R.id.post_button).performClick();
        comments.getContentView().findViewById(R.id.post_button).performClick();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, CloudStandIn.media(item.getPersistentId()).optInt("comment_count"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void commentsOnASharedItemAreListedWithTheirAuthorsAfterTheDialogsSignIn() throws Exception {
        // The setup account is signed out, so the sign-in below goes through signInOlder.
        CloudSignIn.signOut();
        CloudStandIn.createAccount("bob@example.com", "secret", "free");
        // Bob, with whom Ann shares her photo, comments on it from his own client
        String ann = MediaActionViewControllerTest.call("POST", "/users/login", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("ann@example.com:secret".getBytes("UTF-8")), new JSONObject()).getString("user_token");
        // Each token comes from a Basic-auth login with base64 of the email and password, and is
        // then sent after "RPCToken ". This call shares the photo with the second account using
        // the first account's token.
        MediaActionViewControllerTest.call("POST", "/media_info/" + item.getPersistentId() + "/share", "RPCToken " + ann,
                new JSONObject().put("recipients", new org.json.JSONArray().put("bob@example.com")));
        String bob = MediaActionViewControllerTest.call("POST", "/users/login", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("bob@example.com:secret".getBytes("UTF-8")), new JSONObject()).getString("user_token");
        // The second account's first name is set, so its comment row can be checked for that name
        // as author.
        MediaActionViewControllerTest.call("PUT", "/users/me", "RPCToken " + bob, new JSONObject().put("first_name", "Bob"));
        // This comment is posted with the second account's token, so it is the only one not
        // written by the user who signs in below.
        MediaActionViewControllerTest.call("POST", "/media_info/" + item.getPersistentId() + "/comments", "RPCToken " + bob, new JSONObject().put("text", "Good boy"));

        // Ann signs in through the app's sign-in dialog (the older cloud device); the newer one follows
        com.altarel.IMP.ui.application.Home home = OpenHome.start();
        // signInOlder gets the device of type 8 and returns null on success. The loop then waits
        // up to about 4 s until device 8 has a user and state 3.
        assertNull(CloudSignIn.signInOlder(com.altarel.IMP.device.DeviceManager.getInstance().getDeviceByType(8), "ann@example.com", "secret"));
        com.altarel.IMP.device.Device cloud = com.altarel.IMP.device.DeviceManager.getInstance().getDevice(8);
        for (int i = 0; i < 200 && (cloud.getUser() == null || cloud.getState() != 3); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // she likes the photo, then opens its comments
        SocialInfoManager.getInstance().setLiked(item, event, true);
        // The like must reach the server before the comments screen opens, so that the list can
        // show one like.
        for (int i = 0; i < 200 && CloudStandIn.media(item.getPersistentId()).optInt("like_count") == 0; i++) {
            Thread.sleep(20);
        }
        CommentsViewController comments = new CommentsViewController();
        comments.setMedia(item, event);
        comments.showModal(null);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) comments.getContentView().findViewById(R.id.comments_table);
        // Each text is posted in turn, and the inner loop waits until the adapter count differs
        // from the count read after the click.
        for (String text : new String[] { "Nice dog", "Very nice" }) {
            ((EditText) comments.getContentView().findViewById(R.id.comment_entry)).setText(text);
            comments.getContentView().findViewById(R.id.post_button).performClick();
            int before = list.getAdapter().getItemCount();
            // Each round moves the main looper's clock 300 ms ahead, so the list's timed refresh
            // fires every few rounds; measure and layout then bind any new rows.
            for (int i = 0; i < 200 && list.getAdapter().getItemCount() == before; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the list polls each second
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
            }
        }
        java.util.Map<String, String> authors = new java.util.HashMap<String, String>();
        String likes = null;
        // Rows are read until three comment texts map to author names and the likes label equals
        // one_like. A row with a comment view gives a text and a name; a row with only a likes
        // view gives the like label.
        for (int i = 0; i < 200 && (authors.size() < 3 || !home.getString(R.string.one_like).equals(likes)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            for (int j = 0; j < list.getChildCount(); j++) {
                TextView text = (TextView) list.getChildAt(j).findViewById(R.id.comment);
                if (text != null) {
                    authors.put(text.getText().toString(), ((TextView) list.getChildAt(j).findViewById(R.id.name)).getText().toString());
                } else if (list.getChildAt(j).findViewById(R.id.likes) != null) {
                    likes = ((TextView) list.getChildAt(j).findViewById(R.id.likes)).getText().toString();
                }
            }
        }
        assertEquals("Bob", authors.get("Good boy"));
        // The signed-in user's own comments show the cmsvc_you string in place of a name.
        assertEquals(home.getString(R.string.cmsvc_you), authors.get("Nice dog"));
        assertEquals(home.getString(R.string.cmsvc_you), authors.get("Very nice"));
        assertEquals(home.getString(R.string.one_like), likes);
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "comments.png");
    }
}
