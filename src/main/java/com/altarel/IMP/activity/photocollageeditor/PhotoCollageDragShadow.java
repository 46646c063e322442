/*
 * The cell's rect is taken once, in pixels at the collage width, and gives the shadow's size. The
 * touch point is the rect's centre moved by the given offset. Drawing uses createImageMatrix at
 * the same width, falling back to the cell view's own drawing when it has no bitmap.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.altarel.IMP.imagemanager.Image;

/**
 * The shadow of a cell dragged to another cell: the cell's photo at the cell's size, held where
 * the finger touched it (offset from the cell's centre).
 */
public final class PhotoCollageDragShadow extends View.DragShadowBuilder {
    private final PhotoCollageView collageView;
    private final PhotoCollageLayout layout;
    private final int cellIndex;
    private final int offsetX;
    private final int offsetY;
    /**
     * Fixed at construction; later layout changes do not resize the shadow.
     */
    private final RectF cellRect = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public PhotoCollageDragShadow(PhotoCollageView collageView, PhotoCollageLayout layout, int cellIndex,
                                  int offsetX, int offsetY) {
        // The cell view is what the default drawing falls back to.
        super(collageView.getCellView(cellIndex));
        this.collageView = collageView;
        this.layout = layout;
        this.cellIndex = cellIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        layout.getCellRect(cellIndex, cellRect);
        CollageRenderUtil.scaleRect(cellRect, collageView.getCollageWidth());
        // 200 of 255 leaves the photo partly see-through.
        paint.setAlpha(200);
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        // At least 1 px each way: a cell half of an 800 px collage gives 400 px, and a zero-width
        // cell still gives 1.
        int width = Math.max(1, (int) cellRect.width());
        int height = Math.max(1, (int) cellRect.height());
        size.set(width, height);
        // For a 400 by 400 cell with offset (-50, 20), the finger holds the shadow at (150, 220).
        touch.set(width / 2 + offsetX, height / 2 + offsetY);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        Image image = collageView.getCellView(cellIndex).getImage();
        if (image == null || image.getBitmap() == null) {
            super.onDrawShadow(canvas);
            return;
        }
        // The matrix is computed on every draw from the cell's current zoom and pan.
        Matrix matrix = CollageRenderUtil.createImageMatrix(image, layout, cellIndex, collageView.getCollageWidth());
        canvas.drawBitmap(image.getBitmap(), matrix, paint);
    }
}
