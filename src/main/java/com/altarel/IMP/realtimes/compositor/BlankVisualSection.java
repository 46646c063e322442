package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.util.URL;

/**
 * A still section: a photo (or the placeholder image) shown for its target range, animated by
 * PhotoAnimation.
 */
public class BlankVisualSection extends VisualTrackSection {
    /** EXIF orientation: 1-4 keep width and height, 5-8 swap them. */
    private int orientation = 1;
    private boolean panoramic;
    private final PhotoAnimation.PhotoAnimationType animationType = PhotoAnimation.PhotoAnimationType.Undefined;

    public BlankVisualSection(URL url, Object media, int targetStart, int targetEnd, int width, int height) {
        super(url, MediaType.photo, media, 0, targetEnd - targetStart, targetStart, targetEnd, width, height);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isPanoramic() {
        return panoramic;
    }

    public void setPanoramic(boolean panoramic) {
        this.panoramic = panoramic;
    }

    /** The animation chosen for this photo, kept so that a replay animates it the same way. */
    public PhotoAnimation.PhotoAnimationType getAnimationType() {
        return animationType;
    }

    /** Share (0..1) of the section played at localTimeMs, its time since the section start. */
    public float getProgress(long localTimeMs) {
        int duration = getDuration();
        if (duration <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (float) localTimeMs / duration));
    }
}
