/*
 * Checks that SRT and SAMI files placed beside a video are parsed into timed captions and then
 * handed to a listener at the right playback times. Before each test, a fake ten-second video is
 * registered with Robolectric's media player shadow and prepared. play wires a SubtitleTimer to
 * that player. shownAt then moves the main looper forward to a playback time and returns the
 * newest text the listener received.
 */
package com.altarel.IMP.activity.video.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTimerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File video;
    private MediaPlayer player;
    private final List<String> shown = new ArrayList<String>();

    @Before
    public void playVideo() throws Exception {
        video = write("holiday.mp4", "not really a video");
        // MediaInfo(10000, 0) gives a 10000 ms duration and no preparation delay, so prepare
        // returns at once and the file's bytes never need to be a real video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
    }

    private File write(String name, String text) throws Exception {
        // On the first call, from playVideo, video is still null, so the file goes into the
        // temporary root; every later file lands in the video's own folder, beside it.
        File file = new File(video == null ? dir.getRoot() : video.getParentFile(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private String shownAt(int ms) {
        // Idles only the gap between the player's position and the target, for example 400 ms when
        // the player is at 800 and ms is 1200, so successive calls must ask for rising times.
        ShadowLooper.idleMainLooper(ms - player.getCurrentPosition(), java.util.concurrent.TimeUnit.MILLISECONDS);
        // Returns null both before anything was shown and when the listener's latest call passed
        // null, which the tests read as no caption on screen.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private void play(File subtitles) throws Exception {
        SubtitleTimer timer = new SubtitleTimer(player, subtitles, new SubtitleTimer.OnCustomTimedTextListener() {
            @Override
            public void onTimedText(String text) {
                shown.add(text);
            }
        });
        player.start();
        timer.start();
    }

    @Test
    public void srtNextToTheVideoShowsEachCaptionFromItsStartToItsEnd() throws Exception {
        File srt = write("holiday.srt", "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\nthere\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\nWorld\r\n\r\n");

        // Captions are keyed by start time in milliseconds, so get(1000) is the caption starting
        // at 00:00:01,000; its two text lines come back joined with <br />.
        TimedTextObject parsed = SubtitleUtil.getSubtitlesParser(srt).parseFile(srt, "UTF-8");
        assertEquals(2, parsed.captions.size());
        Caption first = parsed.captions.get(1000);
        assertEquals(2500, first.end.getMilliseconds());
        assertEquals("Hello<br />there", first.content);

        play(srt);
        assertNull(shownAt(800));
        assertEquals("Hello<br />there", shownAt(1200));
        // 2700 falls between the first caption's end at 2500 and the second's start at 3000.
        assertNull(shownAt(2700));
        assertEquals("World", shownAt(3500));
    }

    @Test
    public void samiNextToTheVideoShowsEachCaptionUntilTheBlankSync() throws Exception {
        File smi = write("holiday.smi", "<SAMI>\r\n<BODY>\r\n"
                + "<SYNC Start=1000><P Class=ENCC>Hello\r\n"
                + "<SYNC Start=2500><P Class=ENCC>&nbsp;\r\n"
                + "<SYNC Start=3000><P Class=ENCC>World\r\n"
                + "<SYNC Start=4000><P Class=ENCC>&nbsp;\r\n"
                + "<SYNC Start=9000><P Class=ENCC>&nbsp;\r\n"
                + "</BODY>\r\n</SAMI>\r\n");

        TimedTextObject parsed = SubtitleUtil.getSubtitlesParser(smi).parseFile(smi, "UTF-8");
        // There are five SYNC lines but only two captions: each &nbsp; sync ends the caption
        // before it, and the trailing one at 9000 adds none.
        assertEquals(2, parsed.captions.size());
        assertEquals(2500, parsed.captions.get(1000).end.getMilliseconds());
        assertEquals(4000, parsed.captions.get(3000).end.getMilliseconds());

        play(smi);
        assertEquals("Hello", shownAt(1500));
        assertNull(shownAt(2700));
        assertEquals("World", shownAt(3900));
    }

    @Test
    public void samiCaptionsFollowingEachOtherAreAllShown() throws Exception {
        File smi = write("holiday.smi", "<SAMI>\r\n<BODY>\r\n"
                + "<SYNC Start=1000><P Class=ENCC>Good\r\nmorning\r\n"
                + "<SYNC Start=2000><P Class=ENCC>World\r\n"
                + "<SYNC Start=3000><P Class=ENCC>&nbsp;\r\n"
                + "</BODY>\r\n</SAMI>\r\n");

        TimedTextObject parsed = SubtitleUtil.getSubtitlesParser(smi).parseFile(smi, "UTF-8");
        assertEquals(2, parsed.captions.size());
        // Unlike SRT, a line break inside one SAMI caption becomes a single space.
        assertEquals("Good morning", parsed.captions.get(1000).content);
        // The first caption runs straight into the second with no blank sync between them, yet
        // both are kept, and the second ends at the blank at 3000.
        assertEquals(3000, parsed.captions.get(2000).end.getMilliseconds());
    }

    @Test(expected = IOException.class)
    public void samiFileThatCannotBeOpenedFailsTheParse() throws Exception {
        // Nothing is ever written to gone.smi, so the parse must fail with IOException rather than
        // return an empty result.
        File smi = new File(video.getParentFile(), "gone.smi");
        SubtitleUtil.getSubtitlesParser(smi).parseFile(smi, "UTF-8");
    }
}
