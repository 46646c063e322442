/*
 * Checks that TwitterDevice posts a share to SocialStandIn as one tweet with its photos uploaded
 * and attached, and that a second share through the same device is refused. Before each test,
 * signIn brings up the device layer, starts CloudStandIn and registers one token. It also writes
 * the consumer key and that same token into AppSettings. The share helper starts the asynchronous
 * share and waits for its callback while idling the main looper. The tests then read the posted
 * tweets and upload sizes back from SocialStandIn.
 */
package com.altarel.IMP.device.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.share.ShareException;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import cloudstandin.CloudStandIn;
import cloudstandin.SocialStandIn;

/** Job 5: a tweet, with the shared photo attached, reaches the Twitter endpoint; a repeat is refused. */
@RunWith(RobolectricTestRunner.class)
public class TwitterDeviceTest {

    /**
     * Written by the share callback: the exception it reports, or null on success. One-element
     * arrays let the lambda in share assign to them.
     */
    private final Exception[] result = new Exception[1];
    /**
     * Set true by the callback. share resets it before each call, so a flag left from the previous
     * share cannot end the wait early.
     */
    private final boolean[] done = new boolean[1];

    @Before
    public void signIn() {
        com.altarel.IMP.device.DeviceManager.getInstance(); // the device layer is up before its devices, as Home starts it
        CloudStandIn.start();
        // The same token string is registered with SocialStandIn here and stored under
        // TwitterClient's access-token setting below, so the client and SocialStandIn hold the
        // same token.
        SocialStandIn.addTwitterToken("tw-token");
        AppSettings.setString(TwitterClient.CONSUMER_KEY_SETTING, "key");
        AppSettings.setString(TwitterClient.ACCESS_TOKEN_SETTING, "tw-token");
    }

    @After
    public void tearDown() {
        // Stops the server started in signIn, so the next test starts its own server and its own
        // tweet list.
        CloudStandIn.stop();
    }

    /**
     * Shares to a fixed share URL and blocks until the callback runs. The callback may be posted
     * to Robolectric's main looper, which only runs when idled, so each round of the wait idles
     * it.
     */
    private void share(TwitterDevice device, String note, List<MediaItem> items) throws Exception {
        done[0] = false;
        device.share(new URL("http://127.0.0.1/share/abc"), note, items, (d, e) -> {
            result[0] = e;
            done[0] = true;
        });
        // At most 3000 rounds of 10 ms, about 30 seconds of sleeping, before giving up.
        for (int i = 0; i < 3000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the callback never ran, rather than letting the caller check a stale
        // result.
        assertTrue("the share reports back", done[0]);
    }

    @Test
    public void tweetWithPhotoReachesTwitterAndRepeatIsRefused() throws Exception {
        // Writes a real 8 by 8 JPEG into the app's files dir, so the item's asset URL points at a
        // file that can be uploaded.
        File photo = new File(App.getInstance().getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaItem item = new MediaItem();
        item.setTitle("beach");
        item.setFileName("beach.jpg");
        item.setMediaType(0x10000);
        item.setAssetUrl(URL.fromFile(photo));
        TwitterDevice device = new TwitterDevice(App.getInstance());
        // Precondition for the share: the token and settings from signIn must count as signed in.
        assertTrue(device.isSignedIn());

        share(device, "Look", Collections.singletonList(item));
        assertNull(result[0]);
        List<JSONObject> tweets = SocialStandIn.tweets();
        assertEquals(1, tweets.size());
        assertEquals("Look http://127.0.0.1/share/abc", tweets.get(0).getString("text"));
        // One media item shared, so one uploaded media id.
        assertEquals(1, tweets.get(0).getJSONArray("media_ids").length());

        // Same device, same note, no items: the callback must report a ShareException, and the
        // tweet count staying at 1 shows that nothing was posted.
        share(device, "Look", null);
        assertTrue(result[0] instanceof ShareException);
        assertEquals(1, SocialStandIn.tweets().size());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void photosAreAttachedInTheOrderShared() throws Exception {
        List<MediaItem> items = new java.util.ArrayList<MediaItem>();
        for (int n = 0; n < 2; n++) { // a plain photo, then a busy one that makes a bigger upload
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            // For n = 0 the loop runs zero times and the bitmap stays blank. For n = 1 all 64 * 64
            // = 4096 pixels get varied colours (p * 7919, for example 7919 and then 15838), which
            // compresses to a larger file.
            for (int p = 0; p < 64 * 64 * n; p++) {
                bitmap.setPixel(p % 64, p / 64, p * 7919);
            }
            File photo = new File(App.getInstance().getFilesDir(), "p" + n + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            MediaItem item = new MediaItem();
            item.setFileName(photo.getName());
            item.setMediaType(0x10000);
            item.setAssetUrl(URL.fromFile(photo));
            items.add(item);
        }
        share(new TwitterDevice(App.getInstance()), "Two", items);
        assertNull(result[0]);
        org.json.JSONArray media = SocialStandIn.tweets().get(0).getJSONArray("media_ids");
        // The first attached id must be the smaller upload, the blank p0, and the second the busy
        // p1. So media_ids keep the order the items were shared in.
        assertTrue(SocialStandIn.uploadedMediaSize(media.getLong(0)) < SocialStandIn.uploadedMediaSize(media.getLong(1)));
    }
}
