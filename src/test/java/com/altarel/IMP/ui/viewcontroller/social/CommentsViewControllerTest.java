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

    private MediaItem item;
    private final ShareEvent event = new ShareItemToEvent();

    @Before
    public void signIn() throws Exception {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        String id = CloudStandIn.addMedia("ann@example.com", new JSONObject(
                "{\"type\":\"photo\",\"media_type\":\"photo\",\"title\":\"Dog\",\"file_name\":\"dog.jpg\",\"file_size\":2048}"));
        OpenHome.start();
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

    @Test
    public void postedCommentShowsInTheListAndALikeCountsOnce() throws Exception {
        CommentsViewController comments = new CommentsViewController();
        comments.setMedia(item, event);
        comments.showModal(null);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) comments.getContentView().findViewById(R.id.comment_entry)).setText("Nice dog");
        comments.getContentView().findViewById(R.id.post_button).performClick();
        final RecyclerView list = (RecyclerView) comments.getContentView().findViewById(R.id.comments_table);
        final boolean[] shown = { false };
        for (int i = 0; i < 200 && !shown[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown[0] = list.getAdapter().getItemCount() == 1;
        }
        assertTrue("the posted comment is listed", shown[0]);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView text = (TextView) list.getChildAt(0).findViewById(R.id.comment);
        assertEquals("Nice dog", text.getText().toString());

        SocialInfoManager.getInstance().setLiked(item, event, true);
        SocialInfoManager.getInstance().setLiked(item, event, true);
        final boolean[] liked = { false };
        for (int i = 0; i < 200 && !liked[0]; i++) {
            Thread.sleep(20);
            liked[0] = CloudStandIn.media(item.getPersistentId()).optInt("like_count") > 0;
        }
        assertEquals(1, CloudStandIn.media(item.getPersistentId()).optInt("like_count"));
        assertEquals(1, SocialInfoManager.getInstance().getSocialInfo(item, event).getLikeCount());
    }
}
