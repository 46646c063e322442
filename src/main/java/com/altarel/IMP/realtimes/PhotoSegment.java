/*
 * A Segment for a still photo: it reports media type 1 and isPhoto, starts at source time 0 with a
 * source duration equal to its own duration, and takes its cache key and thumbnail from the media
 * item. It keeps no cached start time, so reading it gives 0 and setting it throws.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class PhotoSegment extends Segment {

    private static final long serialVersionUID = 0L;


    public PhotoSegment(URL assetURL, int width, int height, long duration) {
        super(assetURL, width, height, duration);
    }

    public PhotoSegment(MediaItem mediaItem) {
        // A photo built from a media item without a duration gets 4420.
        this(mediaItem, 4420);
    }

    public PhotoSegment(MediaItem mediaItem, long duration) {
        super(mediaItem, duration);
    }

    public PhotoSegment(PhotoSegment value) {
        super(value);
    }

    @Override
    public void setCachedStartTime(long cachedStartTime) {
        throw new RuntimeException("Method not supported!");
    }

    @Override
    public long getCachedStartTime() {
        return 0;
    }

    @Override
    public int getMediaType() {
        return 1;
    }

    @Override
    public boolean isPhoto() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return this.mMediaItemGPID;
    }

    @Override
    public long getSourceDuration() {
        return this.getDuration();
    }

    @Override
    public long getSourceStartTime() {
        return 0;
    }

    @Override
    protected URL createThumbnailUrl() {
        // Null when no media item is set.
        return (mediaItem != null) ? mediaItem.getThumbnailUrl() : null;
    }
}
