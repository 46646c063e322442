package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * The story's sound taken from an item: the range of its audio that plays under the story, from
 * sourceStartTime (ms) for sourceDuration ms (0: to the end of the item).
 */
public class AudioSegment extends VideoSegment {
    private static final long serialVersionUID = 0L;

    public AudioSegment(MediaItem item, long sourceStartTime, long sourceDuration, long duration) {
        super(item, sourceStartTime, sourceDuration, duration);
    }
}
