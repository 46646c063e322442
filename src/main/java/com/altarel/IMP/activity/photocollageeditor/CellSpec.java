package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * One cell of a collage: where it is (fractions of the collage's width on both axes), the photo in
 * it, and how the photo fills it: zoom (1..4) and the pan as shares of the zoomed photo.
 */
public final class CellSpec {
    public final RectF rect = new RectF();
    public MediaItem item;
    public float zoom = 1f;
    public float panX;
    public float panY;

    public CellSpec(RectF rect, MediaItem item) {
        this.rect.set(rect);
        this.item = item;
    }

    public CellSpec(CellSpec other) {
        copyFrom(other);
    }

    public void copyFrom(CellSpec other) {
        rect.set(other.rect);
        item = other.item;
        zoom = other.zoom;
        panX = other.panX;
        panY = other.panY;
    }
}
