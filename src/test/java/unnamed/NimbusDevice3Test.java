package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
     * The hub's service, resolved on the network, is pinged and listed; picked in the Videos
     * page's source menu, its video shows, and download puts the hub's bytes on the phone.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void aDiscoveredHubsVideoShowsOnTheVideosPageAndDownloads() throws Exception {
        com.altarel.IMP.device.PhoneStorage.mountPrimary();
        URI base = URI.create(WebDavStandIn.start());
        byte[] bytes = new byte[5000];
        new java.util.Random(5).nextBytes(bytes);
        WebDavStandIn.putFile("/files/Movies/Beach day.mp4", "video/mp4", bytes);
        com.altarel.IMP.ui.application.Home home = com.altarel.IMP.ui.application.OpenHome.start();

        // the drive's service as the network discovery resolves it: pinged, then listed
        BonjourDiscovery network = new BonjourDiscovery(RuntimeEnvironment.getApplication());
        network.setCallback(com.altarel.IMP.device.DeviceManager.getInstance()); // as the device manager wires its own
        network.pingDevice("SanDisk Flash 1", base.toString(), "",
                base.getHost(), String.valueOf(base.getPort()), 32);
        idleFor(200, () -> !com.altarel.IMP.device.DeviceManager.getInstance().getDevicesByType(32).isEmpty());
        assertEquals(1, com.altarel.IMP.device.DeviceManager.getInstance().getDevicesByType(32).size());
        MediaDevice drive = com.altarel.IMP.device.DeviceManager.getInstance().getDevicesByType(32).get(0);

        // the hub is picked in the Videos page's source menu
        home.showPage(com.altarel.IMP.ui.application.Home.PAGE_VIDEOS);
        idleFor(20, () -> false);
        VideoPageFragment page = (VideoPageFragment) com.altarel.IMP.ui.application.Home.getActivePage(home).onResume2();
        page.closeActionMenu().performClick();
        idleFor(5, () -> false);
        android.view.View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
        menu.findViewsWithText(found, ActionMenu2.getSourceTitle(5, drive), android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View entry = found.get(0);
        while (!(entry.getTag() instanceof ItemViewHolder)) {
            entry = (android.view.View) entry.getParent();
        }
        entry.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        entry.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idleFor(200, () -> beachDay(page) != null);
        assertNotNull(beachDay(page));

        // selected, the selection bar's download puts the hub's bytes on the phone
        page.onItemLongPressed(beachDay(page), 0);
        idleFor(5, () -> false);
        java.util.ArrayList<android.view.View> buttons = new java.util.ArrayList<android.view.View>();
        page.getView().findViewById(com.altarel.RealPlayerCloud.R.id.action_controller)
                .findViewsWithText(buttons, MediaActionManager.getActionLabel(8), android.view.View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        java.io.File phone = com.altarel.IMP.device.DeviceManager.getInstance().getLocalDevice().getRootDir();
        idleFor(600, () -> holding(phone, bytes) != null);
        assertEquals("Beach day.mp4", holding(phone, bytes).getName());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "hub_videos.png");
    }

    /** An upload the hub answers with an error status (this hub takes no PUT) is reported as failed, not as done. */
    @Test
    public void anUploadTheHubRefusesIsReportedAsFailed() throws Exception {
        URI base = URI.create(WebDavStandIn.start());
        java.io.File clip = java.io.File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        java.nio.file.Files.write(clip.toPath(), new byte[100]);
        final String[] outcome = new String[1];
        StreamUploadTask upload = new StreamUploadTask(new com.altarel.util.URL(base + "/files/RPCloud_Upload/clip.mp4"),
                new java.io.RandomAccessFile(clip, "r"), 100, new java.util.HashMap<String, String>(), "PUT", 0, null, false, false);
        upload.setListener(new TransferListener2() {
            public void onTransferStarted(BaseTransfer transfer) { outcome[0] = "done"; }
            public void onTransferError(BaseTransfer transfer, Exception exception) { outcome[0] = "failed"; }
            public void onTransferCompleted(BaseTransfer transfer) { }
        });
        upload.run();
        assertEquals("failed", outcome[0]);
    }

    private static void idleFor(int rounds, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** The page's tile of the hub's video, null until it shows. */
    private static MediaItemView beachDay(MediaContentFragment page) {
        for (int r = 0; r < page.getCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) page.getView(r, null, null);
            for (int c = 0; c < row.getChildCount(); c++) {
                MediaItemView cell = (MediaItemView) row.getChildAt(c);
                if (cell.getVisibility() == android.view.View.VISIBLE && "Beach day".equals(((MediaItem) cell.getMediaEntity()).getTitle())) {
                    return cell;
                }
            }
        }
        return null;
    }

    /** A file under the folder holding these bytes, null if none. */
    private static java.io.File holding(java.io.File dir, byte[] bytes) {
        java.io.File[] files = dir.listFiles();
        for (java.io.File file : files == null ? new java.io.File[0] : files) {
            try {
                java.io.File inside = file.isDirectory() ? holding(file, bytes)
                        : java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(file.toPath())) ? file : null;
                if (inside != null) {
                    return inside;
                }
            } catch (java.io.IOException e) {
                return null;
            }
        }
        return null;
    }
}
