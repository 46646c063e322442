package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The top layer of a collage view: draws the collage's overlays over its whole area, bottom first.
 * The overlay editor (PhotoCollageOverlayEditorView) is the layer used while overlays are moved.
 */
public final class PhotoCollageOverlayView extends View {
    private OverlayProvider layout;

    public PhotoCollageOverlayView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** The overlays to draw; null draws none. */
    public void setLayout(OverlayProvider layout) {
        this.layout = layout;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layout == null) {
            return;
        }
        for (PhotoCollageOverlay overlay : layout.getOverlays()) {
            OverlayHolder holder = OverlayHolder.create(getContext(), overlay);
            if (holder != null) {
                holder.setSize(getWidth(), getHeight());
                canvas.save();
                canvas.concat(holder.getMatrix());
                holder.draw(canvas);
                canvas.restore();
            }
        }
    }
}
