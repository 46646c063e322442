/*
 * Runs a real transcode against a MediaCodec shadow that answers its first dozen output requests
 * with try-again-later. It registers one AVC encoder and a 20-frame video track in the extractor.
 * It then runs the transcode on a daemon worker and joins it for up to ten seconds. The transcode
 * has to keep draining output until the codec yields it and must still end in the finished state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VideoTranscoderTest {

    /** A codec that has no output for its first dozen requests, as a hardware encoder filling its pipeline. */
    @Implements(MediaCodec.class)
    public static class ShadowSlowStartCodec extends ShadowMediaCodec {
        /**
         * The shadow applies to every MediaCodec in this test, so each codec instance keeps its
         * own count and gets its own twelve stalls.
         */
        private int outputRequests;

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // Post-increment: requests 0 through 11 get INFO_TRY_AGAIN_LATER, and from the 13th
            // request on, calls reach the stock shadow.
            return outputRequests++ < 12 ? MediaCodec.INFO_TRY_AGAIN_LATER : super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }

    /** The encoder's input buffers free up only as its output is drained, and the transcode still ends. */
    @Test
    @Config(shadows = ShadowSlowStartCodec.class)
    public void aSlowStartingEncoderIsDrainedUntilTheTranscodeFinishes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int yuv420SemiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        // Registers one encoder that offers AVC at 1280x720 with only the semi-planar color
        // format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[]{yuv420SemiPlanar}).build()).build());
        // a 1280x720 video of 20 frames (each fills one 512-byte decoder input) and no audio
        File input = new File(context.getCacheDir(), "holiday.mp4");
        MediaFormat track = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        track.setInteger(MediaFormat.KEY_COLOR_FORMAT, yuv420SemiPlanar);
        // 20 × 512 = 10240 bytes of sample data for the track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.getAbsolutePath()), track, new byte[20 * 512]);
        final VideoTranscoder transcoder = VideoTranscoder.create(input, new File(context.getCacheDir(), "holiday-small.mp4"),
                OutputFormat.FORMAT_MP4_NON_PROGRESSIVE, MuxerFactory.STANDARD, null, context);
        // Hands the result from the worker to the test thread; if the join times out, get()
        // returns null and the assertion fails.
        final AtomicReference<TranscodeState> result = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result.set(transcoder.transcode());
            }
        });
        // A daemon thread, so a transcode that never ends cannot keep the JVM alive after the
        // test.
        worker.setDaemon(true);
        worker.start();
        worker.join(10000);
        assertEquals(TranscodeState.STATE_FINISHED, result.get());
    }
}
