package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view fills its content area with a texture paint.
 */
public final class PhotoCollageTextureView extends View
{
    // View data.
    private PhotoCollageTexture texture;
    private Paint paint;
    
    /** Initializes the texture view. */
    public PhotoCollageTextureView(Context context)
    {
        this(context, null);
    }
    
    /** Initializes the texture view. */
    public PhotoCollageTextureView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /** Initializes the texture view. */
    public PhotoCollageTextureView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
    
    /** Draws the view. */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Paint is null until a non-null texture is set, and nothing is drawn then.
        if (paint != null)
        {
            int l = getPaddingLeft();
            int t = getPaddingTop();
            // Right and bottom are clamped to the left and top edges, so a view whose padding
            // exceeds its size draws a zero-area rectangle instead of an inverted one.
            int r = Math.max(getWidth() - getPaddingRight(), l);
            int b = Math.max(getHeight() - getPaddingBottom(), t);
            canvas.drawRect(l, t, r, b, paint);
        }
    }
    
    /** Measures the view. */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                             resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Sets the texture for the view. */
    public void setTexture(PhotoCollageTexture texture)
    {
        // The paint is rebuilt only for a different texture instance. Passing the same object
        // again does nothing, and passing null clears the paint.
        if (this.texture != texture)
        {
            this.texture = texture;
            paint = texture != null ? CollageRenderUtil.createPaint(this.texture, getResources()) : null;
            invalidate();
        }
    }
}
