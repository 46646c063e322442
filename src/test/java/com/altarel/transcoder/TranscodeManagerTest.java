/*
 * Runs TranscodeManager sessions on a plain-text file named .mp4, so each transcode fails, and
 * checks what listeners hear on the way. Each test polls the session's state every 20 ms for up to
 * 10 s until it reaches STATE_FAILED; the first test checks the order of state changes, the second
 * the range start the transcoder holds when transcoding begins.
 */
package com.altarel.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TranscodeManagerTest {

    /** A queued session on a file without video starts transcoding, then ends failed. */
    @Test
    public void sessionReportsTranscodingThenFailed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Text bytes under a video file name, so the session has a real file that holds no media.
        File input = new File(context.getCacheDir(), "not-a-video.mp4");
        try (FileOutputStream out = new FileOutputStream(input)) {
            out.write("plain text, no media".getBytes("UTF-8"));
        }
        // A copy-on-write list, since listener calls may come on another thread while the test
        // thread reads it.
        final List<HelixVideoTranscoder.State> states = new CopyOnWriteArrayList<>();
        // Overload taking a profile, a 0 to 2000 ms range and the listener.
        TranscodeManager.TranscodeSession session = TranscodeManager.getInstance().createSession(input,
                new File(context.getCacheDir(), "out.mp4"), HelixVideoTranscoder.Profile.STANDARD,
                new HelixVideoTranscoder.TimeRange(0, 2000), new HelixVideoTranscoder.TranscodeListener() {
                    @Override
                    public void onProgress(float progress, HelixVideoTranscoder t) {
                    }

                    @Override
                    public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder t) {
                        states.add(state);
                    }

                    @Override
                    public void onStateUpdated(HelixVideoTranscoder.State state, HelixVideoTranscoder t) {
                    }
                });
        long deadline = System.currentTimeMillis() + 10000;
        // The session records a state before its listeners hear of it, so the wait is on both.
        while ((session.getState() != HelixVideoTranscoder.State.STATE_FAILED || !states.contains(HelixVideoTranscoder.State.STATE_FAILED))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // At least two states heard: the first must be TRANSCODING and the last FAILED, with any
        // in between allowed.
        assertEquals(HelixVideoTranscoder.State.STATE_FAILED, session.getState());
        assertTrue(states.size() >= 2);
        assertEquals(HelixVideoTranscoder.State.STATE_TRANSCODING, states.get(0));
        assertEquals(HelixVideoTranscoder.State.STATE_FAILED, states.get(states.size() - 1));
    }

    /** A session made with a start position transcodes from that position on. */
    @Test
    public void sessionTranscodesFromItsStartPosition() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "not-a-video.mp4");
        try (FileOutputStream out = new FileOutputStream(input)) {
            out.write("plain text, no media".getBytes("UTF-8"));
        }
        final List<Long> starts = new CopyOnWriteArrayList<>();
        // Longer overload: progressive MP4, a null, the auto-detected engine, another null, then
        // 1500 as the start position.
        TranscodeManager.TranscodeSession session = TranscodeManager.getInstance().createSession(input,
                new File(context.getCacheDir(), "out.mp4"), HelixVideoTranscoder.Profile.STANDARD,
                HelixVideoTranscoder.Format.FORMAT_MP4_PROGRESSIVE, null, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED,
                null, 1500, new HelixVideoTranscoder.TranscodeListener() {
                    @Override
                    public void onProgress(float progress, HelixVideoTranscoder t) {
                    }

                    @Override
                    public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder t) {
                        // Only TRANSCODING events are recorded, so the list gets one entry per
                        // start of transcoding.
                        if (state == HelixVideoTranscoder.State.STATE_TRANSCODING) {
                            // the range the transcoder seeks to and reads from
                            starts.add(t.timeRange.getFromMs());
                        }
                    }

                    @Override
                    public void onStateUpdated(HelixVideoTranscoder.State state, HelixVideoTranscoder t) {
                    }
                });
        long deadline = System.currentTimeMillis() + 10000;
        while (session.getState() != HelixVideoTranscoder.State.STATE_FAILED && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Exactly one TRANSCODING event whose transcoder range begins at 1500 ms, the position
        // given to createSession.
        assertEquals(Arrays.asList(1500L), starts);
    }
}
