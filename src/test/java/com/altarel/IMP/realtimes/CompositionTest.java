/*
 * Checks Composition.trimTo on a story generated from three made photos with ThemeTest's helpers.
 * Cutting to 6000 ms must scale section ends proportionally, keep each section's source span equal
 * to its target span and end the audio at the new length.
 */
package com.altarel.IMP.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.realtimes.compositor.TrackSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompositionTest {

    /** A generated story trimmed to 6 s: every track is rescaled and ends at 6 s. */
    @Test
    public void trimToRescalesEverySectionToEndAtTheNewLength() throws Exception {
        ThemeTest.startServices();
        Composition composition = ThemeTest.generate(ThemeTest.madeGroup());
        List<TrackSection> frames = composition.getCompositionTrack().getSections();
        // Ends are in milliseconds and are read before trimming, because the same list is read
        // again afterwards and its sections are changed in place.
        int originalEnd = frames.get(frames.size() - 1).getTargetEnd();
        int firstEnd = frames.get(0).getTargetEnd();
        assertTrue(originalEnd > 6000);

        composition.trimTo(6000);

        assertEquals(6000, frames.get(frames.size() - 1).getTargetEnd());
        // Scaling uses long arithmetic: a first end of 2000 in a 12000 ms story becomes 2000 *
        // 6000 / 12000 = 1000.
        assertEquals((int) ((long) firstEnd * 6000 / originalEnd), frames.get(0).getTargetEnd());
        assertEquals(6000, composition.getMaxTrackEnd());
        for (TrackSection section : composition.getAllSections()) {
            assertTrue(section.getTargetEnd() <= 6000);
            assertEquals(section.getTargetEnd() - section.getTargetStart(), section.getSourceEnd() - section.getSourceStart());
        }
        List<TrackSection> audio = composition.getCurrentAudioTrack().getSections();
        assertEquals(6000, audio.get(audio.size() - 1).getTargetEnd());
    }
}
