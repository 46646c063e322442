/*
 * Checks HelixVideoTranscoder.create: it rejects the buffered engine, and a second transcoder
 * leaves the first one's time range as set.
 */
package com.altarel.transcoder;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelixVideoTranscoderTest {

    /** Only the Surface engine (or auto-detection) can transcode; the others are refused. */
    @Test(expected = TranscodingException.class)
    public void bufferedEngineIsNotSupported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The input file is never written; the test passes only if create throws
        // TranscodingException for BUFFERED_ENCODING.
        HelixVideoTranscoder.create(new File("in.mp4"), new File("out.mp4"),
                HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.STANDARD,
                null, HelixVideoTranscoder.TranscodingEngine.BUFFERED_ENCODING, context);
    }

    /** A range given to one transcoder stays its own when another transcoder is made. */
    @Test
    public void aSecondTranscoderLeavesTheRangeOfTheFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HelixVideoTranscoder first = HelixVideoTranscoder.create(new File("in.mp4"), new File("out.mp4"),
                HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.STANDARD,
                null, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, context);
        // 1500 to 4000 ms; only the start is checked after the second create.
        first.setTimeRange(new HelixVideoTranscoder.TimeRange(1500, 4000));
        // The result is dropped: it is made only to see whether creating another transcoder
        // changes the first's range.
        HelixVideoTranscoder.create(new File("other.mp4"), new File("other-out.mp4"),
                HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.STANDARD,
                null, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, context);
        // timeRange is read as a field, which works because the test shares the transcoder's
        // package.
        assertEquals(1500, first.timeRange.getFromMs());
    }
}
