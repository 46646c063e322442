/*
 * Image view whose placeholder, once a layout is assigned, is drawn as a single rectangle placed
 * by that layout's fractional bounds instead of the inherited placeholder. setPlaceholderLayout
 * stores the layout and invalidates, so the next drawPlaceholder call reads its bounds into a
 * reused rectangle.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.altarel.IMP.activity.stickeredphotoeditor.PhotoState;
import com.altarel.IMP.ui.view.ImageView;

public class StickeredPhotoCardImageView extends ImageView {

    /**
     * Filled by getBounds on every layout-driven placeholder draw, so no rectangle is allocated
     * per draw.
     */
    private RectF placeholderBounds = new RectF();
    private PhotoState placeholderLayout;

    public StickeredPhotoCardImageView(Context context) {
        this(context, null);
    }

    public StickeredPhotoCardImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickeredPhotoCardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws the placeholder layout image.
     */
    @Override
    protected void drawPlaceholder(Canvas canvas, Paint paint, int canvasWidth, int canvasHeight, int thumbnailWidth, int thumbnailHeight) {
        if (placeholderLayout != null) {
            float width = getWidth();

            placeholderLayout.getBounds(placeholderBounds);

            // All four edges scale by view width, top and bottom included; floor on near edges and
            // ceil on far edges widen to whole pixels, e.g. width 200 and top 0.1234 gives
            // floor(24.68) = 24.
            float left = (float) Math.floor(width * placeholderBounds.left);
            float right = (float) Math.ceil(width * placeholderBounds.right);
            float top = (float) Math.floor(width * placeholderBounds.top);
            float bottom = (float) Math.ceil(width * placeholderBounds.bottom);

            canvas.drawRect(left, top, right, bottom, paint);
        }
        else {
            super.drawPlaceholder(canvas, paint, canvasWidth, canvasHeight, thumbnailWidth, thumbnailHeight);
        }
    }

    /**
     * Assigns the placeholder layout.
     *
     * @param placeholderLayout The {@code PhotoState} instance describing
     *            the layout of the placeholder image, or {@code null} to
     *            remove any assigned placeholder image.
     */
    public void setPlaceholderLayout(PhotoState placeholderLayout) {
        this.placeholderLayout = placeholderLayout;
        // Redraw so the new layout, or its removal, takes effect.
        invalidate();
    }
}
