package com.altarel.IMP.activity.stickeredphotoeditor;

import android.graphics.RectF;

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

    /**
     * The photo's place in sticker space, where the width is 1: the whole space, 1 wide and
     * 1 / aspect ratio high.
     */
    public void getBounds(RectF bounds) {
        bounds.set(0f, 0f, 1f, 1f / cell.aspectRatio);
    }

    public float getAspectRatio() {
        return cell.aspectRatio;
    }
}
