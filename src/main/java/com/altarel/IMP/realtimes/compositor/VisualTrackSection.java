package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A section of a visual track: a video clip, a photo or a text card, with its size, rotation and
 * the selection flags that decide transitions and scaling.
 */
public class VisualTrackSection extends TrackSection {

    public enum MediaType {
        photo,
        video,
        text,
        unknown
    }

    protected MediaType mediaType;
    protected Object media;
    protected int width;
    protected int height;
    protected int rotation;
    protected float playbackRate = 1.0f;
    private boolean userSelected;
    private boolean autoSelected;
    private boolean extractable;
    private volatile boolean finished;
    private volatile boolean pendingFrame;

    public VisualTrackSection(URL url, MediaType mediaType, Object media, int sourceStart, int sourceEnd,
                              int targetStart, int targetEnd, int width, int height) {
        super(url, sourceStart, sourceEnd, targetStart, targetEnd);
        this.mediaType = mediaType;
        this.media = media;
        this.width = width;
        this.height = height;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public boolean isPhoto() {
        return mediaType == MediaType.photo;
    }

    public boolean isVideo() {
        return mediaType == MediaType.video;
    }

    public boolean isText() {
        return mediaType == MediaType.text;
    }

    /** The item the section shows (a media item or segment), for logs. */
    public Object getMedia() {
        return media;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    public void setPlaybackRate(float playbackRate) {
        this.playbackRate = playbackRate;
    }

    /** Offset into the source (ms) at which the section starts. */
    public int getOffset() {
        return sourceStart;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }

    public boolean isAutoSelected() {
        return autoSelected;
    }

    public void setAutoSelected(boolean autoSelected) {
        this.autoSelected = autoSelected;
    }

    /** Selected either by the user or automatically. */
    public boolean isSelected() {
        return userSelected || autoSelected;
    }

    /** A panoramic item whose part is extracted rather than shown whole. */
    public boolean isExtractable() {
        return extractable;
    }

    public void setExtractable(boolean extractable) {
        this.extractable = extractable;
    }

    public void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /** A decoded frame of this section waits to be drawn or dropped. */
    public boolean hasPendingFrame() {
        return pendingFrame;
    }

    public void setPendingFrame(boolean pendingFrame) {
        this.pendingFrame = pendingFrame;
    }

    @Override
    public String toString() {
        return mediaType + super.toString();
    }
}
