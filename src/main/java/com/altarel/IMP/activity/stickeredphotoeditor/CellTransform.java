package com.altarel.IMP.activity.stickeredphotoeditor;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * How the photo fills its cell: the item, its zoom (1 shows it whole, up to 4) and the point of the
 * zoomed photo (shares of its width and height) at the centre of the cell.
 */
public final class CellTransform {
    public MediaItem item;
    public float zoom = 1f;
    public float normX;
    public float normY;
    /** Width over height of the photo as shown. */
    public float aspectRatio = 1f;

    public CellTransform() {
    }

    public CellTransform(CellTransform other) {
        item = other.item;
        zoom = other.zoom;
        normX = other.normX;
        normY = other.normY;
        aspectRatio = other.aspectRatio;
    }
}
