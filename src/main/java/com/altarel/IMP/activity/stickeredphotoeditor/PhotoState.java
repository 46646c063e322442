package com.altarel.IMP.activity.stickeredphotoeditor;

/**
 * The photo of a stickered photo as edited: its cell transform (item, zoom, centre, aspect ratio).
 */
public final class PhotoState {
    private final CellTransform cell;

    public PhotoState(CellTransform cell) {
        this.cell = cell != null ? new CellTransform(cell) : new CellTransform();
    }

    public PhotoState(CellTransform cell, float aspectRatio) {
        this(cell);
        this.cell.aspectRatio = aspectRatio;
    }

    public CellTransform getCell() {
        return cell;
    }

    public float getAspectRatio() {
        return cell.aspectRatio;
    }
}
