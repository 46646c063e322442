/*
 * Paints the whole view with the border's fill and sits behind the cells so that it shows through
 * the gaps between them. setBorder stores the border and drops the cached paint. onDraw then
 * rebuilds the paint on its next pass, so a new border takes effect on the following frame.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The collage's background behind the cells: the border's colour or pattern, which shows through
 * the spacing between the cells.
 */
public final class PhotoCollageFrameView extends View {
    private PhotoCollageBorder border;
    /**
     * Built lazily in onDraw and reused across frames; null means it must be rebuilt from the
     * current border.
     */
    private Paint paint;

    public PhotoCollageFrameView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setBorder(PhotoCollageBorder border) {
        this.border = border;
        // Clearing the cached paint forces onDraw to build one for the new border instead of
        // reusing the old fill.
        paint = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (border == null) {
            return;
        }
        if (paint == null) {
            // A texture border without a pattern falls through to the plain colour branch, as does
            // any other type.
            if (border.getType() == PhotoCollageBorder.Type.TEXTURE && border.getPattern() != null) {
                paint = CollageRenderUtil.createPaint(border.getPattern(), getResources());
            } else {
                paint = new Paint();
                // The border's index value is used directly as the ARGB colour of the fill.
                paint.setColor(border.getIndex());
            }
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
