package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.altarel.IMP.medialibrary.MediaItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import cloudstandin.WebDavStandIn;

/**
 * A media hub on 127.0.0.1 holds a video and a note in its Movies folder; the remote device lists
 * the folder with PROPFIND and turns the video into a media item of the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class NimbusDevice3Test {
    private NimbusDevice3 hub;

    @After
    public void tearDown() {
        if (hub != null) {
            hub.close();
        }
        WebDavStandIn.stop();
    }

    @Test
    public void propfindListsTheHubsVideosOnly() throws Exception {
        URI base = URI.create(WebDavStandIn.start());
        WebDavStandIn.putFile("/files/Movies/Beach day.mp4", "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        WebDavStandIn.putFile("/files/Movies/notes.txt", "text/plain", "list".getBytes(StandardCharsets.UTF_8));

        hub = new NimbusDevice3(RuntimeEnvironment.getApplication(), 32, "hub-1", "SanDisk_Flash_1",
                base.getHost(), String.valueOf(base.getPort()));
        String folder = base + "/files/Movies";

        MediaItem video = hub.queryMediaItem(folder, null);
        assertEquals("Beach day", video.getTitle());
        assertEquals("files/Movies/Beach+day.mp4", video.getAssetUrl().getPath());
        assertEquals("hub-1", video.getAssetUrl().getHost());

        assertNull(hub.queryMediaItem(folder, "notes.txt"));

        // the device made its upload folder on the hub as it started (PROPFIND: 404, then MKCOL)
        WebDavClient other = new WebDavClient(base.toString(), "", 32);
        other.sendRequest(null, base + "/files/RPCloud_Upload/", null);
        assertEquals(207, other.getStatusCode());
    }

    /**
     * The hub's service, resolved on the network, is pinged and listed; its video shows on the
     * Videos page.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aDiscoveredHubsVideoShowsOnTheVideosPage() throws Exception {
        URI base = URI.create(WebDavStandIn.start());
        WebDavStandIn.putFile("/files/Movies/Beach day.mp4", "video/mp4", new byte[5000]);
        com.altarel.IMP.ui.application.Home home = com.altarel.IMP.ui.application.OpenHome.start();

        // the drive's service as the network discovery resolves it: pinged, then listed
        BonjourDiscovery network = new BonjourDiscovery(RuntimeEnvironment.getApplication());
        network.setCallback(com.altarel.IMP.device.DeviceManager.getInstance()); // as the device manager wires its own
        network.pingDevice("SanDisk Flash 1", base.toString(), "",
                base.getHost(), String.valueOf(base.getPort()), 32);
        for (int i = 0; i < 200 && com.altarel.IMP.device.DeviceManager.getInstance().getDevicesByType(32).isEmpty(); i++) {
            Thread.sleep(25);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(1, com.altarel.IMP.device.DeviceManager.getInstance().getDevicesByType(32).size());

        home.showPage(com.altarel.IMP.ui.application.Home.PAGE_VIDEOS);
        MediaContentFragment page = null;
        MediaItem video = null;
        for (int i = 0; i < 200 && video == null; i++) {
            Thread.sleep(25);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            page = (MediaContentFragment) com.altarel.IMP.ui.application.Home.getActivePage(home).onResume2();
            for (MediaLibraryItem item : page.getDataSource().getItems()) {
                video = "Beach day".equals(((MediaItem) item).getTitle()) ? (MediaItem) item : video;
            }
        }
        assertNotNull(video);
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "hub_videos.png");
    }
}
