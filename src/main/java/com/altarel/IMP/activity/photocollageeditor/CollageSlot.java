package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * One slot of a collage layout: its rect (fractions of the collage's width on both axes), the
 * photo in it and how the photo fills it (scale 1..4, offsets as shares of the zoomed photo).
 */
public final class CollageSlot {
    public final RectF rect = new RectF();
    public MediaItem item;
    public float offsetX;
    public float offsetY;
    public float scale = 1f;

    public CollageSlot(RectF rect) {
        this.rect.set(rect);
    }

    public CollageSlot(CollageSlot other) {
        rect.set(other.rect);
        item = other.item;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        scale = other.scale;
    }
}
