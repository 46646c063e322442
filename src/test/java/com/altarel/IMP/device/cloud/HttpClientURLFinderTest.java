package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.data.DeviceData;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.pcmobile.DeviceInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** Job 3: a cloud video's playback URL is signed and points at the cloud; HLS falls back while not ready. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientURLFinderTest {

    private String mediaId;
    /**
     * The bare RPC token, without its "RPCToken " prefix, as DeviceInfo and DeviceData take it.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        mediaId = CloudStandIn.addMedia("ann@example.com", new JSONObject("{\"type\":\"video\",\"title\":\"Beach\"}"));
        ExternalLinkRequest session = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);
        // login returns the HTTP status; 200 means the session and its token are in place for the
        // line below.
        assertEquals(200, session.login(new User("ann@example.com", "secret", "", "", "ann@example.com", true), null));
        // Read right after this login, so it holds the header value the login set; cutting the
        // prefix by its length leaves only the token.
        token = HttpClientBase.getRpcToken().substring("RPCToken ".length());
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    private JSONObject fetch(HttpClientBase.RequestType type) {
        // Builds a one-entry request for the video with the request type the caller chose; the
        // finder is given the same token and device type 8.
        FileUrlRequest request = new FileUrlRequest(new FileUrlRequest.Entry(mediaId, new DeviceInfo("RPCLOUD", token, 8)), type, 0);
        return new HttpClientURLFinder(new DeviceData("RPCLOUD", token, 8)).fetchFileUrl(request, null, null, true);
    }

    @Test
    public void hlsNotReadyFallsBackToASignedDownloadUrl() throws Exception {
        JSONObject answer = fetch(HttpClientBase.RequestType.CLOUD_HLS);
        String url = answer.getString("url");
        assertEquals("download", answer.getString("delivery_type"));
        // The URL itself is the assertion message, so a failed check shows what came back.
        assertTrue(url, url.startsWith(CloudStandIn.getBaseUrl() + "/files/download/" + mediaId + "?"));
        assertTrue(url.contains("signature="));

        HttpURLConnection file = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, file.getResponseCode());
        HttpURLConnection tampered = (HttpURLConnection) new URL(url.replace("signature=", "signature=0")).openConnection();
        assertEquals(403, tampered.getResponseCode());

        // Once the transcode is finished, the same HLS request gets delivery_type "hls".
        CloudStandIn.finishTranscode(mediaId);
        assertEquals("hls", fetch(HttpClientBase.RequestType.CLOUD_HLS).getString("delivery_type"));
    }

    /** What the signed-in cloud device resolves the video's playback to: its URL, or the error. */
    private Object play(CloudDevice device) throws Exception {
        com.altarel.IMP.medialibrary.MediaItem video = new com.altarel.IMP.medialibrary.MediaItem();
        video.setPersistentId(mediaId);
        // Slot 0 holds the URL property and slot 1 the error; the latch makes the callback's
        // writes visible before they are read.
        final Object[] answer = new Object[2];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        device.resolvePlaybackUrl(video, -1, false, new com.altarel.IMP.device.Device.RequestCallback() {
            @Override
            public void onRequestComplete(com.altarel.IMP.device.Device d, java.util.HashMap<com.altarel.IMP.medialibrary.PropertyKey, Object> result, boolean cached, int type, Exception e) {
                answer[0] = result.get(com.altarel.IMP.medialibrary.MediaItem.PROPERTY_URL);
                answer[1] = e;
                done.countDown();
            }
        });
        // The wait is bounded at ten seconds; if it runs out, both slots are still null and the
        // method returns the string "null".
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        // An error wins over the URL, so callers tell the two apart with instanceof.
        return answer[1] != null ? answer[1] : String.valueOf(answer[0]);
    }

    @Test
    public void aNotReadyVideoIsToBeAskedAgainAndPlaysItsHlsSegmentsOnceFinished() throws Exception {
        // Signs in through the device layer; a null error means the connect callback reported
        // success.
        assertEquals(null, CloudSignIn.signIn("ann@example.com", "secret"));
        CloudDevice device = (CloudDevice) com.altarel.IMP.device.DeviceManager.getInstance().getDevice(8);
        // not ready: the player hears that it is to ask again
        Object notReady = play(device);
        assertTrue(String.valueOf(notReady), notReady instanceof HttpClientURLFinder.HlsNotReadyException);
        assertEquals(1L, ((HttpClientURLFinder.HlsNotReadyException) notReady).getRetryTime()); // the server's Retry-After

        // the transcoder finishes: HLS, whose playlist's segment loads as the playlist did
        CloudStandIn.finishTranscode(mediaId);
        String url = (String) play(device);
        assertTrue(url, url.contains(mediaId + ".m3u8?"));
        // The "\A" delimiter makes Scanner return the whole stream as a single token.
        String playlist = new java.util.Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The fourth line of the playlist (index 3) is taken as the segment's path.
        String segment = playlist.split("\n")[3];
        // new URL(context, spec) resolves the segment path against the playlist's URL, so a
        // relative segment name lands beside the playlist.
        assertEquals(200, ((HttpURLConnection) new URL(new URL(url), segment).openConnection()).getResponseCode());
        CloudSignIn.signOut();
    }
}
