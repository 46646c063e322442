package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

/**
 * A collage overlay ready to draw on an area of a given size: the overlay's drawable, and the
 * matrix that puts the drawable's box (0..width, 0..height) at the overlay's position (a share of
 * the area), scale (the overlay's width as a share of the area's width) and rotation. The
 * stickered photo editor's StickerItem does the same for its overlays.
 */
final class OverlayHolder {
    private final PhotoCollageOverlay overlay;
    private final Drawable drawable;
    private final Matrix matrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private int areaWidth;
    private int areaHeight;
    private float scale = -1f;
    private int alpha = 255;
    private boolean valid;

    private OverlayHolder(PhotoCollageOverlay overlay, Drawable drawable) {
        this.overlay = overlay;
        this.drawable = drawable;
    }

    /**
     * The holder of an overlay, or null when the overlay has nothing to draw. PhotoCollageOverlay
     * carries no drawable of its own: a collage overlay is drawn only when it is a Drawable
     * source (see DrawableOverlay), otherwise it is left out.
     */
    static OverlayHolder create(Context context, PhotoCollageOverlay overlay) {
        if (!(overlay instanceof DrawableOverlay)) {
            return null;
        }
        Drawable drawable = ((DrawableOverlay) overlay).getDrawable(context);
        if (drawable == null) {
            return null;
        }
        return new OverlayHolder(overlay, drawable.mutate());
    }

    /** An overlay that draws a drawable (a sticker's art). */
    interface DrawableOverlay {
        Drawable getDrawable(Context context);
    }

    PhotoCollageOverlay getOverlay() {
        return overlay;
    }

    /** Width of the drawable's box, before the matrix. */
    float getWidth() {
        return Math.max(1, drawable.getIntrinsicWidth());
    }

    float getHeight() {
        return Math.max(1, drawable.getIntrinsicHeight());
    }

    /** The area the overlay's position and scale are shares of. */
    void setSize(int width, int height) {
        areaWidth = width;
        areaHeight = height;
        valid = false;
    }

    /** A scale used instead of the overlay's own (while it is dragged to the delete icon); -1 for none. */
    void setScale(float scale) {
        this.scale = scale;
        valid = false;
    }

    void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** The overlay moved, turned or was resized: the matrices are computed again on next use. */
    void invalidateCache() {
        valid = false;
    }

    /** Maps the drawable's box into the area. */
    Matrix getMatrix() {
        update();
        return matrix;
    }

    /** Maps area coordinates back into the drawable's box. */
    Matrix getInverseMatrix() {
        update();
        return inverseMatrix;
    }

    /** Draws the drawable's box (the caller applies getMatrix()). */
    void draw(Canvas canvas) {
        drawable.setBounds(0, 0, (int) getWidth(), (int) getHeight());
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }

    private void update() {
        if (valid) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        float sx = (scale >= 0 ? scale : overlay.getScaleX()) * areaWidth / w;
        float sy = (scale >= 0 ? scale : overlay.getScaleY()) * areaWidth / w;
        matrix.reset();
        matrix.postTranslate(-w / 2f, -h / 2f);
        matrix.postScale(sx, sy);
        matrix.postRotate(overlay.getRotation());
        matrix.postTranslate(overlay.getPositionX() * areaWidth, overlay.getPositionY() * areaHeight);
        if (!matrix.invert(inverseMatrix)) {
            inverseMatrix.reset();
        }
        valid = true;
    }
}
