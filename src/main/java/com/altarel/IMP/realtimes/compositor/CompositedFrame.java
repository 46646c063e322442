package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * A span of the composition track: which visual track is in front, the transition drawn and the
 * opacity of the front track from the start to the end of the span.
 */
public class CompositedFrame extends TrackSection {
    private RealTimesTransition transition;
    private final int frontSectionIndex;
    private final float startOpacity;
    private final float endOpacity;
    private int aspectRatio;

    public CompositedFrame(int targetStart, int targetEnd, int frontSectionIndex, RealTimesTransition transition,
                           float startOpacity, float endOpacity) {
        super(null, targetStart, targetEnd, targetStart, targetEnd);
        this.frontSectionIndex = frontSectionIndex;
        this.transition = transition;
        this.startOpacity = startOpacity;
        this.endOpacity = endOpacity;
    }

    public RealTimesTransition getTransition() {
        return transition;
    }

    public void setTransition(RealTimesTransition transition) {
        this.transition = transition;
    }

    /** Index (0 or 1) of the visual track drawn first. */
    public int getFrontSectionIndex() {
        return frontSectionIndex;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** Opacity at story time timeMs, linear from the span's start to its end. */
    public float getOpacity(long timeMs) {
        int duration = targetEnd - targetStart;
        if (duration <= 0) {
            return endOpacity;
        }
        float t = Math.max(0f, Math.min(1f, (float) (timeMs - targetStart) / duration));
        return startOpacity + (endOpacity - startOpacity) * t;
    }

    /** A span where both tracks show, cross-fading from one to the other. */
    public boolean isBlend() {
        return startOpacity != endOpacity;
    }
}
