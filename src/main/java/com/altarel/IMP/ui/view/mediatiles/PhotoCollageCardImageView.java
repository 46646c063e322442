/*
 * Draws collage placeholders: when a layout is set, each of its cells is filled as a rectangle
 * scaled from fractions to pixels; without one, the parent's placeholder drawing is used.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollageLayout;
import com.altarel.IMP.ui.view.ImageView;

public class PhotoCollageCardImageView extends ImageView
{
    // cache objects
    private RectF bounds = new RectF();

    /**
     * setPlaceholderLayout invalidates the view so the next draw uses the new layout; null
     * restores the default placeholders.
     */
    private PhotoCollageLayout placeholderLayout;

    public PhotoCollageCardImageView(Context context)
    {
        this(context, null);
    }

    public PhotoCollageCardImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PhotoCollageCardImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setPlaceholderLayout(PhotoCollageLayout placeholderLayout)
    {
        this.placeholderLayout = placeholderLayout;
        this.invalidate();
    }

    @Override
    protected void drawPlaceholders(Canvas canvas, Paint paint, int left, int top, int right, int bottom)
    {
        PhotoCollageLayout layout = this.placeholderLayout;
        if (layout != null)
        {
            // All four edges are multiplied by the width, so vertical positions are also fractions
            // of the width. Left and top are floored and right and bottom ceiled so each rectangle
            // covers its partial pixels; with width 301, an edge at 0.5 gives 150 as a left and
            // 151 as a right.
            float wd = this.getWidth();

            int count = layout.getCellCount();
            for (int i = 0; i < count; i++)
            {
                layout.getCellRect(i, this.bounds);
                canvas.drawRect(((float) Math.floor(this.bounds.left * wd)),
                        ((float) Math.floor(bounds.top * wd)),
                        ((float) Math.ceil(bounds.right * wd)),
                        ((float) Math.ceil(bounds.bottom * wd)),
                        paint);
            }
        }
        else
        {
            super.drawPlaceholders(canvas, paint, left, top, right, bottom);
        }
    }
}
