package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorConverterTest {

    /** A planar frame asked for as planar keeps its U plane and its V plane. */
    @Test
    public void aPlanarFrameKeepsItsChromaPlanes() throws Exception {
        int planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        DecoderOutputFormat format = new DecoderOutputFormat("{color-format=" + planar
                + ", width=4, height=2, crop-left=0, crop-right=3, crop-top=0, crop-bottom=1}");
        // a 4x2 frame: eight Y bytes, then the U plane (two bytes), then the V plane (two bytes)
        byte[] frame = {10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 30, 31};
        byte[] converted = new byte[format.getFrameSize()];
        assertTrue(ColorConverter.convert(format, frame, planar, converted));
        assertArrayEquals(frame, converted);
    }
}
