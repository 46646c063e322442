package com.altarel.IMP.realtimes.compositor;

/**
 * One visual track of a story (track 0 or 1): the scenes that alternate between the two tracks so
 * that neighbours can overlap for a transition.
 */
public class SectionTimeline extends TrackSequence {
    private final int trackNumber;

    public SectionTimeline(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    @Override
    public VisualTrackSection getSectionAt(long timeMs) {
        return (VisualTrackSection) super.getSectionAt(timeMs);
    }
}
