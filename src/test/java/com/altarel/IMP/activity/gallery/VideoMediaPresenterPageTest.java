/*
 * Exercises the gallery's video page under Robolectric: the play and pause buttons switch the
 * player's state, the .srt sharing a video's base name becomes its default subtitle, and a caption
 * appears in the subtitle line at its cue time. Each test writes its files into a temporary
 * folder, registers the video with Robolectric's media player and opens the gallery through
 * GalleryViewControllerTest helpers. Where playback matters, a platform MediaPlayer is prepared by
 * hand and passed to the video view's prepared listener. The idle helper advances the main looper
 * while some real time passes, and the After hook ends the presentation.
 */
package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.activity.video.SystemVideoView;
import com.altarel.IMP.activity.video.subtitles.Subtitle;
import com.altarel.IMP.activity.video.subtitles.SubtitlesManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealPlayerCloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoMediaPresenterPageTest {
    /**
     * A fresh folder for each test, removed afterwards, so one test's .mp4 and .srt files never
     * meet another's.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void closeGallery() {
        // Ends the presentation this test opened, so the next test does not start with a gallery
        // already open.
        GalleryViewController.endPresentation();
    }

    /**
     * Each step sleeps 10 ms of real time, giving background threads a chance to run, then
     * advances the looper 50 ms. Steps are counted by rounding ms up: idle(1000) runs 20 steps,
     * which is 1000 ms of looper time in about 200 ms of real time, and idle(75) runs 2 steps.
     */
    private static void idle(int ms) throws Exception {
        for (int t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void playAndPauseChangeThePlayersState() throws Exception {
        File file = dir.newFile("holiday.mp4");
        // Registers a 60000 ms duration for this path so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        View gallery = GalleryViewControllerTest.openGallery(GalleryViewControllerTest.item(file, "holiday", 0x100));

        gallery.findViewById(R.id.start_presentation_button).performClick();
        idle(1000);
        SystemVideoView player = (SystemVideoView) gallery.findViewById(R.id.system_video_view);
        // Only the paths are compared, so a difference in URI scheme or encoding does not fail the
        // check.
        assertEquals(Uri.fromFile(file).getPath(), Uri.parse(shadowOf(player).getVideoURIString()).getPath());

        // the platform player prepares the file
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(file.getPath());
        mp.prepare();
        // Calls the page's prepared listener with the hand-prepared player; the test expects
        // playback to start from this readiness.
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        idle(500);
        assertTrue(player.isPlaying());

        View play = gallery.findViewById(R.id.play_button);
        View pause = gallery.findViewById(R.id.pause_button);
        // While playing, the pause button shows; after pause is clicked, the play button must show
        // instead.
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        idle(500);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        idle(500);
        assertTrue(player.isPlaying());
    }

    @Test
    public void theSubtitleFileNextToAPhoneVideoIsItsDefault() throws Exception {
        File file = dir.newFile("holiday.mp4");
        dir.newFile("holiday.srt");
        // A second .srt with another base name shows the default is matched by name, not just any
        // .srt in the folder.
        dir.newFile("other.srt");
        MediaItem video = GalleryViewControllerTest.item(file, "holiday", 0x100);
        video.setFileName("holiday.mp4");
        GalleryViewControllerTest.openGallery(video);

        // what the page loads when playback starts
        Subtitle subtitle = SubtitlesManager.getInstance().getDefaultSubtitle(video);
        assertEquals(new File(dir.getRoot(), "holiday.srt"), subtitle.getFile());
        // Clears state in the subtitle manager, a singleton that outlives this test.
        SubtitlesManager.getInstance().cleanupOnVideoEnded();
    }

    /** During playback the caption of the .srt next to the video shows in the page's subtitle line at its time. */
    @Test
    public void theSrtCaptionShowsDuringPlayback() throws Exception {
        File file = dir.newFile("beach.mp4");
        FileOutputStream srt = new FileOutputStream(new File(dir.getRoot(), "beach.srt"));
        // A single SRT cue from 4 s to 8 s, with CRLF line endings and the blank line that closes
        // a cue.
        srt.write("1\r\n00:00:04,000 --> 00:00:08,000\r\nHello beach\r\n\r\n".getBytes("UTF-8"));
        srt.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaItem video = GalleryViewControllerTest.item(file, "beach", 0x100);
        video.setFileName("beach.mp4");
        View gallery = GalleryViewControllerTest.openGallery(video);

        gallery.findViewById(R.id.start_presentation_button).performClick();
        idle(1000);
        SystemVideoView player = (SystemVideoView) gallery.findViewById(R.id.system_video_view);
        // the platform player prepares the file and plays it
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(file.getPath());
        mp.prepare();
        // it reports a 640x360 picture (Robolectric's player has no setter for the size)
        for (String side : new String[] {"videoWidth", "videoHeight"}) {
            java.lang.reflect.Field field = ShadowMediaPlayer.class.getDeclaredField(side);
            field.setAccessible(true);
            // Sets the shadow's private size fields through reflection: 640 for the width, 360 for
            // the height.
            field.setInt(shadowOf(mp), side.equals("videoWidth") ? 640 : 360);
        }
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        mp.start();
        idle(500);
        // Robolectric's VideoView counts as playing from its first start(), so readiness does not start
        // it again; pause and play, as a person would: playback starts and the page loads the subtitles
        gallery.findViewById(R.id.pause_button).performClick();
        gallery.findViewById(R.id.play_button).performClick();
        TextView line = (TextView) gallery.findViewById(R.id.subtitle_text_view);
        idle(1000);
        // One second of looper time after play, the position is before the 4000 ms cue, so the
        // line is still empty.
        assertEquals("", line.getText().toString());
        idle(3500);
        // Another 3500 ms brings the total to 4500 ms, inside the 4000 to 8000 ms cue, so its text
        // must show.
        assertEquals("Hello beach", line.getText().toString());
        // Clears the subtitle manager's state after playback, as the subtitle-default test above
        // also does.
        SubtitlesManager.getInstance().cleanupOnVideoEnded();
    }
}

