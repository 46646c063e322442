package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.activity.video.SystemVideoView;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControllerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static void idle(int ms) throws Exception {
        for (int t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private File file;

    /** Home is up and the phone's video file is listed: its item. */
    private MediaItem phoneVideo() throws Exception {
        PhoneStorage.mountPrimary();
        OpenHome.start();

        file = dir.newFile("holiday.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaItem video = new MediaItem();
        video.setPersistentId("holiday");
        video.setTitle("holiday");
        video.setMediaType(0x100);
        video.setReleaseDate(new Date(1000L));
        video.setAssetUrl(URL.fromFile(file));
        video.setDeviceId(com.altarel.IMP.device.DeviceManager.getInstance().getDevice(1).getDeviceId());

        return video;
    }

    @Test
    public void olderPlayerPlaysThePhoneVideoOnTheSystemView() throws Exception {
        MediaItem video = phoneVideo();
        // an older library page plays the video from the start
        VideoPlayerController.showVideoPlayer(video, true);
        idle(1000);
        View content = BaseDialog.getTopDialog().getContentView();
        SystemVideoView player = (SystemVideoView) content.findViewById(R.id.systemVideoView);
        assertEquals(Uri.fromFile(file).getPath(), Uri.parse(shadowOf(player).getVideoURIString()).getPath());

        // the platform player prepares the file
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(file.getPath());
        mp.prepare();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        idle(500);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, content.findViewById(R.id.pauseButton).getVisibility());

        // the controller's pause button pauses the player
        content.findViewById(R.id.pauseButton).performClick();
        idle(500);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, content.findViewById(R.id.playButton).getVisibility());

        // back closes the player
        content.findViewById(R.id.backButton).performClick();
        idle(500);
        assertFalse(BaseDialog.getTopDialog() instanceof VideoPlayerController);
    }

    @Test
    public void aMovH264FileIsServedToTheSystemViewByTheLocalStreamProxy() throws Exception {
        MediaItem video = phoneVideo();
        // the engine selection gives this container and codec to the muxing engine
        video.setContainerFileType(2);
        video.setVideoCodecs(1);

        VideoPlayerController.showVideoPlayer(video, true);
        idle(1000);
        View content = BaseDialog.getTopDialog().getContentView();
        SystemVideoView player = (SystemVideoView) content.findViewById(R.id.systemVideoView);
        Uri uri = Uri.parse(shadowOf(player).getVideoURIString());
        assertEquals("rtsp", uri.getScheme());
        assertEquals("127.0.0.1", uri.getHost());

        // (back is ignored until the view has appeared, which the unprepared player never does;
        // closed, it gives back the metadata lock for the next player)
        BaseDialog.getTopDialog().dismiss();
        idle(500);
    }

    @Test
    public void aLinkPlayerRestoredByTheSystemClosesWithoutItsSource() throws Exception {
        OpenHome.start();
        // after a process death the system re-creates the link player through its no-argument
        // constructor, so setSource never ran; then the screen closes
        FragmentManager fm = App.getInstance().getFragmentManager();
        VideoPlayerFragment restored = new VideoPlayerFragment();
        fm.beginTransaction().add(restored, "restored").commitNow();
        fm.beginTransaction().remove(restored).commitNow();
        idle(200);
        assertNull(fm.findFragmentByTag("restored"));
    }
}
