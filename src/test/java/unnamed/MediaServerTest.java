package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Picking a receiver starts the LAN media server on the loopback address: the receiver's address
 * may fetch media paths unsigned (a byte range of a file on the phone comes back as those bytes),
 * a status ping is open to all, and the library listing needs a signed request.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    @After
    public void tearDown() {
        CastReceiver.remove();
        if (cloudstandin.CloudStandIn.isRunning()) {
            com.altarel.IMP.device.cloud.CloudSignIn.signOutOlder();
            cloudstandin.CloudStandIn.stop();
        }
    }

    @Test
    public void receiverFetchesMediaAndByteRangesAndUnsignedLibraryRequestIsRefused() throws Exception {
        // the app starts (Home opens the older library the server finds media in)
        OpenHome.start();

        ChromeController.getInstance().onRouteSelected(CastReceiver.publish());

        int port = MediaServer.getInstance().getPort();
        assertTrue(port > 0);
        String base = "http://" + DeviceInfo.getLocalInetAddress().getHostAddress() + ":" + port;
        assertEquals("127.0.0.1", DeviceInfo.getLocalInetAddress().getHostAddress());

        HttpURLConnection status = open(base + "/status");
        assertEquals(200, status.getResponseCode());
        assertTrue(read(status).contains("\"instance_id\":\"" + DeviceInfo.getDeviceId() + "\""));

        // the receiver's own address reads the speed test file without a signature
        HttpURLConnection speed = open(base + "/speedtest");
        assertEquals(200, speed.getResponseCode());
        assertEquals("26214400", speed.getHeaderField("Content-Length"));
        speed.disconnect();

        HttpURLConnection listing = open(base + "/media_info");
        assertEquals(401, listing.getResponseCode());

        // a byte range of a file on the phone, at the address the app hands the receiver
        LocalDevice phone = DeviceManager.getInstance().getLocalDevice();
        File file = new File(phone.getRootDir(), "clip.mp4");
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(file.toPath(), bytes);
        MediaItem item = new MediaItem();
        item.setPersistentId("clip");
        item.setTitle("Clip");
        item.setMediaType(0x20000);
        item.setAssetUrl(URL.fromPath(file.getPath()));
        phone.relocateItem(item, null);
        HttpURLConnection part = open(MediaApi.buildDownloadUrl(item));
        part.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/1000", part.getHeaderField("Content-Range"));
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), in.readAllBytes());
        }
    }

    @Test
    public void aVideoSentInChunksWithoutAThumbnailIsCommittedToThePhone() throws Exception {
        com.altarel.IMP.device.PhoneStorage.mountPrimary();
        cloudstandin.CloudStandIn.start();
        cloudstandin.CloudStandIn.createAccount("ann@example.com", "secret", "free");
        com.altarel.IMP.device.cloud.CloudSignIn.signInFromSidePanel(OpenHome.start(), "ann@example.com", "secret");
        ChromeController.getInstance().onRouteSelected(CastReceiver.publish());
        String base = "http://127.0.0.1:" + MediaServer.getInstance().getPort();
        DeviceTimeKeeper.getInstance().setDeviceTime(DeviceInfo.getDeviceId(), System.currentTimeMillis()); // as a peer's status sets it

        // another phone sends a video in one chunk and commits it, with no image upload between
        HttpURLConnection init = post(base, "/media_files/init", "", new byte[0]);
        String id = new org.json.JSONObject(read(init)).getString("upload_id");
        assertEquals(200, post(base, "/media_files", "upload_id=" + id, "video bytes".getBytes()).getResponseCode());
        HttpURLConnection commit = post(base, "/media_files/commit", "upload_id=" + id,
                "{\"file_name\":\"trip.mp4\",\"title\":\"Trip\"}".getBytes());

        assertEquals(200, commit.getResponseCode());
        File stored = new File(DeviceManager.getInstance().getLocalDevice().findStorageDir(true), "trip.mp4");
        assertEquals("video bytes", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    /** A POST signed as the app signs requests to a peer's media server. */
    private static HttpURLConnection post(String base, String path, String query, byte[] body) throws Exception {
        java.util.HashMap<String, String> headers = new java.util.HashMap<String, String>();
        CloudDeviceClient.signDeviceHeaders(new String[] { null, null, path, query }, headers, DeviceInfo.getDeviceId());
        HttpURLConnection c = open(base + path + (query.isEmpty() ? "" : "?" + query));
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/octet-stream");
        for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
            c.setRequestProperty(header.getKey(), header.getValue());
        }
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(body.length);
        c.getOutputStream().write(body);
        return c;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
