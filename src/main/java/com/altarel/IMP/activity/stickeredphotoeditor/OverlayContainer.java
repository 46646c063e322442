/*
 * Draws every overlay of the set layout across the full view, bottom first. Each draw pass builds
 * a fresh StickerItem per overlay, sizes it to the view and draws it through its own matrix.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shows the stickers of an overlay layout over the photo.
 */
public final class OverlayContainer extends View {
    private OverlayLayout layout;

    public OverlayContainer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setLayout(OverlayLayout layout) {
        this.layout = layout;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layout == null) {
            return;
        }
        for (StickeredPhotoOverlay overlay : layout.getOverlays()) {
            // Overlays for which create returns null are skipped and not drawn.
            StickerItem item = StickerItem.create(getContext(), overlay);
            if (item != null) {
                item.setSize(getWidth(), getHeight());
                // Saving and restoring keeps each item's matrix from carrying over to the next
                // overlay.
                canvas.save();
                canvas.concat(item.getMatrix());
                item.draw(canvas);
                canvas.restore();
            }
        }
    }
}
