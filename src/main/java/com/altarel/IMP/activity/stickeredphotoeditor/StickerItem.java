package com.altarel.IMP.activity.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * A sticker overlay ready to draw on an area of a given size: its drawable, and the matrix that
 * puts the drawable's box (0..width, 0..height) at the overlay's position (a share of the area),
 * scale (the sticker's width as a share of the area's width) and rotation.
 */
public final class StickerItem {
    private final StickeredPhotoOverlay overlay;
    private final Drawable drawable;
    private final int nameResId;
    private final Matrix matrix = new Matrix();
    private final Matrix hitMatrix = new Matrix();
    private int areaWidth;
    private int areaHeight;
    private float previewScale = -1f;
    private int alpha = 255;

    private StickerItem(StickeredPhotoOverlay overlay, Drawable drawable, int nameResId) {
        this.overlay = overlay;
        this.drawable = drawable;
        this.nameResId = nameResId;
    }

    /** The item of a sticker overlay, or null when the overlay is not a sticker or its drawable is missing. */
    public static StickerItem create(Context context, StickeredPhotoOverlay overlay) {
        if (!(overlay instanceof StickerOverlay)) {
            return null;
        }
        StickerSelection selection = ((StickerOverlay) overlay).getSelection();
        Drawable drawable = ContextCompat.getDrawable(context, selection.getDrawableResId());
        if (drawable == null) {
            return null;
        }
        return new StickerItem(overlay, drawable.mutate(), selection.getNameResId());
    }

    public StickeredPhotoOverlay getOverlay() {
        return overlay;
    }

    public int getNameResId() {
        return nameResId;
    }

    /** Width of the drawable's box, before the matrix. */
    public float getWidth() {
        return Math.max(1, drawable.getIntrinsicWidth());
    }

    public float getHeight() {
        return Math.max(1, drawable.getIntrinsicHeight());
    }

    /** The area the overlay's position and scale are shares of. */
    public void setSize(int width, int height) {
        areaWidth = width;
        areaHeight = height;
        refresh();
    }

    /** A scale used instead of the overlay's while the sticker is dragged onto the delete icon; -1 for none. */
    public void setPreviewScale(float scale) {
        previewScale = scale;
        refresh();
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** Recomputes the matrices from the overlay's current position, scale and rotation. */
    public void refresh() {
        float w = getWidth();
        float h = getHeight();
        float sx = (previewScale >= 0 ? previewScale : overlay.getScaleX()) * areaWidth / w;
        float sy = (previewScale >= 0 ? previewScale : overlay.getScaleY()) * areaWidth / w;
        matrix.reset();
        matrix.postTranslate(-w / 2f, -h / 2f);
        matrix.postScale(sx, sy);
        matrix.postRotate(overlay.getRotation());
        matrix.postTranslate(overlay.getPosX() * areaWidth, overlay.getPosY() * areaHeight);
        if (!matrix.invert(hitMatrix)) {
            hitMatrix.reset();
        }
    }

    /** Maps the drawable's box into the area. */
    public Matrix getMatrix() {
        return matrix;
    }

    /** Maps area coordinates back into the drawable's box. */
    public Matrix getHitMatrix() {
        return hitMatrix;
    }

    /** Draws the drawable's box (the caller applies getMatrix()). */
    public void draw(Canvas canvas) {
        drawable.setBounds(0, 0, (int) getWidth(), (int) getHeight());
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }
}
