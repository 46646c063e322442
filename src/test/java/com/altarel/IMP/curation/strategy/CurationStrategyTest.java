/*
 * Checks CurationStrategy.evaluate on bitmaps drawn pixel by pixel. A 16-pixel checkerboard is
 * compared with a copy shrunk to 12 by 12 and scaled back up, on both sharpness and score. Grey
 * gradients test Signature.isSimilarTo at a threshold of 50000 against a brighter copy and a
 * mirrored ramp.
 */
package com.altarel.IMP.curation.strategy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.altarel.realtimes.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules curation picks photos by: a sharp photo scores above a blurred copy of it, and a
 * photo's signature matches a slightly changed copy but not a different picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class CurationStrategyTest {

    /**
     * square is the side length of each square. With size 256 and square 16, (0,0) gives 0, which
     * is even, so it is dark (40).
     */
    private static Bitmap checkerboard(int size, int square) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean dark = ((x / square) + (y / square)) % 2 == 0;
                bitmap.setPixel(x, y, dark ? Color.rgb(40, 40, 40) : Color.rgb(220, 220, 220));
            }
        }
        return bitmap;
    }

    /**
     * Each pixel takes three quarters of its value from x and one quarter from y, plus offset,
     * capped at 255. At size 128 and offset 12, the pixel (127,127) gives 189 + 63 + 12 = 264,
     * capped to 255. With reversed set, the x ramp runs the other way.
     */
    private static Bitmap gradient(int size, int offset, boolean reversed) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int v = Math.min(255, (reversed ? (size - 1 - x) : x) * 255 / size * 3 / 4 + y * 255 / size / 4 + offset);
                bitmap.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        return bitmap;
    }

    @Test
    public void sharpPhotoScoresAboveItsBlurredCopy() {
        CurationStrategy strategy = new CurationStrategy();
        Bitmap sharp = checkerboard(256, 16);
        // Blurred: shrunk to a few pixels and blown up again with filtering.
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, 12, 12, true), 256, 256, true);

        CurationStrategy.Evaluation a = strategy.evaluate(sharp);
        CurationStrategy.Evaluation b = strategy.evaluate(blurred);

        // The blurred copy has lost its hard edges, so both its sharpness field and its overall
        // score must drop.
        assertTrue(a.sharpness > b.sharpness);
        assertTrue(a.score > b.score);
    }

    @Test
    public void signaturesFindNearDuplicatesOnly() {
        CurationStrategy strategy = new CurationStrategy();
        // Offset 12 makes a uniformly brighter copy; reversed makes a different picture with the
        // same range of tones.
        Signature original = new Signature(strategy.evaluate(gradient(128, 0, false)).signature);
        Signature brighter = new Signature(strategy.evaluate(gradient(128, 12, false)).signature);
        Signature other = new Signature(strategy.evaluate(gradient(128, 0, true)).signature);

        // The same 50000 threshold must accept the brighter copy and reject the mirrored one.
        assertTrue(original.isSimilarTo(brighter, 50000));
        assertFalse(original.isSimilarTo(other, 50000));
    }
}
