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
