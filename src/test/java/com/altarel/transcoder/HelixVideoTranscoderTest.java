package com.altarel.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class HelixVideoTranscoderTest {

    /** A file with no video track: the transcoder starts, then reports the failure as its state. */
    @Test
    public void transcodeOfUnreadableInputReportsTranscodingThenFailed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(context.getCacheDir(), "not-a-video.mp4");
        try (FileOutputStream out = new FileOutputStream(input)) {
            out.write("plain text, no media".getBytes("UTF-8"));
        }
        File output = new File(context.getCacheDir(), "out.mp4");
        final List<HelixVideoTranscoder.State> states = new ArrayList<>();
        HelixVideoTranscoder.TranscodeListener listener = new HelixVideoTranscoder.TranscodeListener() {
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
        };

        HelixVideoTranscoder transcoder = HelixVideoTranscoder.create(input, output,
                HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.STANDARD,
                listener, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, context);
        HelixVideoTranscoder.State result = transcoder.transcode();

        assertEquals(HelixVideoTranscoder.State.STATE_FAILED, result);
        assertEquals(HelixVideoTranscoder.State.STATE_TRANSCODING, states.get(0));
        assertEquals(HelixVideoTranscoder.State.STATE_FAILED, states.get(states.size() - 1));
        assertTrue(transcoder.getState() == HelixVideoTranscoder.State.STATE_FAILED);
    }

    /** Only the Surface engine (or auto-detection) can transcode; the others are refused. */
    @Test(expected = TranscodingException.class)
    public void bufferedEngineIsNotSupported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HelixVideoTranscoder.create(new File("in.mp4"), new File("out.mp4"),
                HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.STANDARD,
                null, HelixVideoTranscoder.TranscodingEngine.BUFFERED_ENCODING, context);
    }
}
