package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * The composition track: the frames (spans) that say how the two visual tracks are combined over
 * the story's time.
 */
public class CompositionTrack extends TrackSequence {

    public void addFrame(CompositedFrame frame) {
        addSection(frame);
    }

    public CompositedFrame getFrameAt(long timeMs) {
        return (CompositedFrame) getSectionAt(timeMs);
    }

    /** The next time after timeMs at which the frame changes, or Long.MAX_VALUE after the last. */
    public long getNextBoundary(long timeMs) {
        long next = Long.MAX_VALUE;
        for (TrackSection s : sections) {
            if (s.getTargetStart() > timeMs) {
                next = Math.min(next, s.getTargetStart());
            }
            if (s.getTargetEnd() > timeMs) {
                next = Math.min(next, s.getTargetEnd());
            }
        }
        return next;
    }

    /**
     * Sets the transition drawn in every blend span. The variant (0-3) picks which of the blends
     * take it: variant 0 all of them, variant n every blend whose index is not a multiple of n+1
     * keeps a plain blend, so successive remixes vary.
     */
    public void addTransition(RealTimesTransition transition, int variant) {
        if (transition == null) {
            return;
        }
        int blendIndex = 0;
        for (TrackSection s : sections) {
            CompositedFrame frame = (CompositedFrame) s;
            if (!frame.isBlend()) {
                continue;
            }
            if (variant == 0 || blendIndex % (variant + 1) == 0) {
                frame.setTransition(transition);
            }
            blendIndex++;
        }
    }
}
