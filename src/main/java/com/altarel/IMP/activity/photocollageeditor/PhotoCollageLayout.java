package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of a collage as laid out: their rects (fractions of the collage's width on both axes),
 * the spacing between them, the border that shows through the spacing and the corner radius.
 * The aspect ratio is height over width.
 */
public final class PhotoCollageLayout {
    private final List<CellSpec> cells = new ArrayList<CellSpec>();
    private final float spacing;
    private PhotoCollageBorder border = new PhotoCollageBorder();
    private float cornerRadius;

    public PhotoCollageLayout(List<CellSpec> cells, float spacing) {
        for (CellSpec cell : cells) {
            this.cells.add(new CellSpec(cell));
        }
        this.spacing = spacing;
    }

    /** The cells of a saved collage: its slots, border width as spacing and background colour. */
    public PhotoCollageLayout(CollageLayout layout) {
        for (int i = 0; i < layout.getSlotCount(); i++) {
            CollageSlot slot = layout.getSlot(i);
            CellSpec cell = new CellSpec(slot.rect, slot.item);
            cell.zoom = slot.scale;
            cell.panX = slot.offsetX;
            cell.panY = slot.offsetY;
            cells.add(cell);
        }
        spacing = layout.getBorderWidth();
        border.setWidth(layout.getBorderWidth());
        border.setIndex(layout.getBackgroundColor());
        cornerRadius = layout.getCornerRadius();
    }

    public int getCellCount() {
        return cells.size();
    }

    public CellSpec getCellSpec(int index) {
        return cells.get(index);
    }

    public CellSpec getCell(int index) {
        return cells.get(index);
    }

    /** The cell's rect, inset by half the spacing on every side. */
    public void getCellRect(int index, RectF out) {
        out.set(cells.get(index).rect);
        out.inset(spacing / 2f, spacing / 2f);
    }

    public void getCellBounds(int index, RectF out) {
        getCellRect(index, out);
    }

    /** Height over width: the lowest cell edge, as the rects are fractions of the width. */
    public float getAspectRatio() {
        float bottom = 0f;
        for (CellSpec cell : cells) {
            bottom = Math.max(bottom, cell.rect.bottom);
        }
        return bottom > 0f ? bottom : 1f;
    }

    public float getSpacing() {
        return spacing;
    }

    public PhotoCollageBorder getBorder() {
        return border;
    }

    public void setBorder(PhotoCollageBorder border) {
        this.border = border;
    }

    /** What fills the collage behind the cells: its border. */
    public PhotoCollageBorder getBackground() {
        return border;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
