package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

/**
 * A collage design: the rects of its cells (fractions of the collage's width), its background
 * colour, border width (a fraction of the width) and corner radius.
 */
public final class CollageTemplate {
    private final RectF[] geometry;
    private final int backgroundColor;
    private final float borderWidth;
    private final float cornerRadius;

    public CollageTemplate(RectF[] geometry, int backgroundColor, float borderWidth, float cornerRadius) {
        this.geometry = geometry;
        this.backgroundColor = backgroundColor;
        this.borderWidth = borderWidth;
        this.cornerRadius = cornerRadius;
    }

    public RectF[] getGeometry() {
        return geometry;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }
}
