/*
 * Shows collage overlays over a content rectangle inside the view and lets them be hit-tested,
 * moved, scaled and rotated, while a delete icon at the bottom center grows as an overlay nears
 * it. Each PhotoCollageOverlay from the OverlayProvider is wrapped in an OverlayHolder, which is
 * sized to the content rect and drawn through its matrix. moveOverlay and distanceFromCenter treat
 * overlay positions as fractions of the content rect's width and height. setContentRect resizes
 * the holders and requests layout, and onLayout then recomputes the icon's placement, its center
 * in those position units, and the hit radius. Each edit method changes the overlay and then calls
 * invalidateOverlay, which runs fitOverlay.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

public final class PhotoCollageOverlayEditorView extends View {

    /**
     * Holders in drawing order: later entries draw on top and findOverlayAt tests them first.
     */
    private List<OverlayHolder> overlays;

    /**
     * Scratch buffer of four x,y corner pairs, reused by computeBounds.
     */
    private final float[] cornerPoints;

    /**
     * Scratch point, reused by findOverlayAt to map a touch into a holder's local space.
     */
    private final float[] touchPoint;

    private final int[] screenLocation;

    /**
     * Dirty rect reused by invalidateOverlay.
     */
    private final Rect hitBounds;

    private OverlayProvider layout;

    private Drawable deleteIcon;

    /**
     * Area that covers the delete icon at its largest scale of 1.25; fitOverlay invalidates it
     * whenever that scale may change.
     */
    private final Rect iconBounds;

    private final int iconWidth;

    private final int iconHeight;

    private final int iconMargin;

    /**
     * Subtracted from the scaled icon size when fitOverlay shrinks an overlay sitting over the
     * icon.
     */
    private float handleInset;

    /**
     * Current delete icon scale: 1 when no overlay is near the icon, up to 1.25 when one sits on
     * its center.
     */
    private float scale;

    private int pivotX;

    private int pivotY;

    /**
     * Icon center in overlay position units: its offset from contentLeft divided by the content
     * width.
     */
    private float centerX;

    private float centerY;

    /**
     * Radius, in position units, of the circle around the icon center where fitOverlay takes
     * effect.
     */
    private float hitRadius;

    private int cellSize;

    private Bitmap cellBitmap;

    private int[] cellPixels;

    private Canvas cellCanvas;

    /**
     * Content rect in view pixels; holders are sized to it, and overlays are fully opaque only
     * inside it.
     */
    private int contentLeft;

    private int contentRight;

    private int contentTop;

    private int contentBottom;

    public PhotoCollageOverlayEditorView(Context context) {
        this(context, null);
    }

    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources;

        overlays = new ArrayList<OverlayHolder>(0);
        cornerPoints = new float[8];
        touchPoint = new float[2];
        screenLocation = new int[2];
        hitBounds = new Rect();

        resources = context.getResources();
        deleteIcon = resources.getDrawable(R.drawable.icn_delete);
        // These sizes are final, so the icon's intrinsic size at construction fixes its layout and
        // the hit radius.
        iconWidth = deleteIcon.getIntrinsicWidth();
        iconHeight = deleteIcon.getIntrinsicHeight();
        iconBounds = new Rect();

        iconMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                resources.getDisplayMetrics());

        handleInset = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2f,
                resources.getDisplayMetrics());

        scale = 1f;

        cellSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                48,
                resources.getDisplayMetrics());

        // The hit-test bitmap, its pixel buffer and its canvas are allocated once and reused on
        // every findOverlayAt call; cellPixels holds exactly cellSize * cellSize entries.
        cellBitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
        cellPixels = new int[cellSize * cellSize];
        cellCanvas = new Canvas(cellBitmap);
    }

    public void setLayout(OverlayProvider layout) {
        this.layout = layout;
        reloadOverlays();
    }

    public void setContentRect(int left, int top, int right, int bottom) {
        boolean invalidate;

        invalidate = false;

        // Each edge is compared on its own, so setting the same rect again changes nothing.
        if (left != contentLeft) {
            contentLeft = left;
            invalidate = true;
        }

        if (top != contentTop) {
            contentTop = top;
            invalidate = true;
        }

        if (right != contentRight) {
            contentRight = right;
            invalidate = true;
        }

        if (bottom != contentBottom) {
            contentBottom = bottom;
            invalidate = true;
        }

        // requestLayout leads to onLayout and updateGeometry; the icon center and hit radius are
        // stored relative to the content rect, so they have to be recomputed when it changes.
        if (invalidate) {
            layoutOverlays();
            requestLayout();
        }
    }

    /**
     * Discards all holders and builds new ones in the provider's order. Overlays for which
     * OverlayHolder.create returns null are left out, so this list can be shorter than the
     * provider's.
     */
    public void reloadOverlays() {
        if (layout != null) {
            Context context;
            List<PhotoCollageOverlay> overlays;
            OverlayHolder holder;

            context = getContext();
            overlays = layout.getOverlays();

            this.overlays.clear();

            for (PhotoCollageOverlay item : overlays) {
                holder = OverlayHolder.create(context, item);

                if (holder != null) {
                    this.overlays.add(holder);
                }
            }

            layoutOverlays();
        } else {
            overlays.clear();
        }

        invalidate();
    }

    /**
     * The overlay must already have a holder, or findHolder throws AssertionError. Bounds are
     * computed after fitOverlay, so they reflect the scale it just set; the bounds from before the
     * change are added, so the area the overlay left is redrawn too.
     */
    public void invalidateOverlay(PhotoCollageOverlay overlay) {
        OverlayHolder  holder;

        holder = findHolder(overlay);
        computeBounds(holder, hitBounds);
        int oldLeft = hitBounds.left, oldTop = hitBounds.top;
        int oldRight = hitBounds.right, oldBottom = hitBounds.bottom;
        holder.invalidateCache();

        fitOverlay(holder);

        computeBounds(holder, hitBounds);
        hitBounds.union(oldLeft, oldTop, oldRight, oldBottom);
        invalidate(hitBounds.left, hitBounds.top, hitBounds.right, hitBounds.bottom);
    }

    /**
     * Reorders the existing holders, matched by identity, to follow the provider's current order
     * without recreating them. Holders whose overlay is no longer provided are dropped, provided
     * overlays without a holder are skipped, and an overlay listed twice gets its holder twice.
     */
    public void sortOverlays() {
        List<OverlayHolder> entries;

        entries = new ArrayList<OverlayHolder>(overlays.size());

        for (PhotoCollageOverlay overlay : layout.getOverlays()) {
            for (OverlayHolder entry : overlays) {
                if (overlay == entry.getOverlay()) {
                    entries.add(entry);
                }
            }
        }

        overlays = entries;

        invalidate();
    }

    public PhotoCollageOverlay findOverlayAtScreen(int x, int y) {
        getLocationOnScreen(screenLocation);
        return findOverlayAt(x - screenLocation[0], y - screenLocation[1]);
    }

    public PhotoCollageOverlay findOverlayAt(int x, int y) {
        int contentX;
        int contentY;

        float cellX;
        float cellY;

        Matrix matrix;

        // Holder matrices work in content coordinates, so the view point is first shifted by the
        // content origin.
        contentX = x - contentLeft;
        contentY = y - contentTop;

        // Walks back from the last holder, the one drawn on top, so the topmost overlay under the
        // point wins.
        for (int i = overlays.size() - 1; i >= 0; --i) {
            OverlayHolder holder;

            holder = overlays.get(i);
            matrix = holder.getInverseMatrix();

            touchPoint[0] = contentX;
            touchPoint[1] = contentY;

            // The inverse matrix takes the point into the holder's local space, which is where
            // holder.draw paints before any matrix is applied.
            matrix.mapPoints(touchPoint);

            cellX = touchPoint[0];
            cellY = touchPoint[1];

            // Draw the overlay around the touch point into a small bitmap and test it for opaque pixels
            cellCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            cellCanvas.save();
            // Puts the mapped point at the bitmap's center. With cellSize 96 and a point at (300,
            // 40), the overlay is offset by (-252, 8), so any opaque pixel within 48 local pixels
            // of the touch counts as a hit.
            cellCanvas.translate(-cellX + cellSize / 2, -cellY + cellSize / 2);

            holder.draw(cellCanvas);
            cellCanvas.restore();

            if (hasOpaquePixels(cellBitmap, cellSize)) {
                return holder.getOverlay();
            }
        }

        return null;
    }

    /**
     * True if any pixel has a nonzero alpha byte, so even faint antialiased edges count as hits.
     */
    private boolean hasOpaquePixels(Bitmap bitmap, int size) {
        bitmap.getPixels(cellPixels, 0, size, 0, 0, size, size);

        for (int i = 0; i < cellPixels.length; ++i) {
            if ((cellPixels[i] & 0xff000000) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * True while the overlay's position lies inside the circle where fitOverlay enlarges the icon.
     */
    public boolean isWithinHitRadius(PhotoCollageOverlay overlay) {
        return distanceFromCenter(overlay) < hitRadius;
    }

    public void rotateOverlay(PhotoCollageOverlay overlay, float degrees) {
        overlay.setRotation(-degrees);
        invalidateOverlay(overlay);
    }

    public void scaleOverlay(PhotoCollageOverlay overlay, float ratio) {
        // The new uniform scale is based on the x scale and clamped to 0.01..1.5: scaleX 1.2 with
        // ratio 1.5 gives 1.8, which is stored as 1.5.
        overlay.setUniformScale(Math.max(Math.min(overlay.getScaleX() * ratio, 1.5f), 0.01f));
        invalidateOverlay(overlay);
    }

    public void moveOverlay(PhotoCollageOverlay overlay, float x, float y) {
        float offsetX;
        float offsetY;

        // x and y are pixel deltas. Dividing by the content size turns them into position units,
        // and they are then subtracted: with 400-pixel-wide content, x = 40 lowers positionX by
        // 0.1.
        offsetX = x / (contentRight - contentLeft);
        offsetY = y / (contentBottom - contentTop);

        float luPositionX = overlay.getPositionX();
        float luPositionY = overlay.getPositionY();

        overlay.setPositionX(luPositionX - offsetX);
        overlay.setPositionY(luPositionY - offsetY);

        invalidateOverlay(overlay);
    }

    /**
     * Any change to one overlay rebuilds every holder.
     */
    public void onOverlayChanged(PhotoCollageOverlay overlay) {
        reloadOverlays();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateGeometry();
        invalidate();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        width = getSuggestedMinimumWidth();
        height = getSuggestedMinimumHeight();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft;
        int paddingRight;
        int paddingTop;
        int paddingBottom;

        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        // The padding variables are reused as the right and bottom edges of the padded area,
        // clamped so they never fall before the left and top edges.
        paddingRight = Math.max(getWidth() - paddingRight, paddingLeft);
        paddingBottom = Math.max(getHeight() - paddingBottom, paddingTop);

        canvas.save();
        // The icon scale from fitOverlay is applied around the icon's center.
        canvas.scale(scale, scale, pivotX, pivotY);
        deleteIcon.draw(canvas);
        canvas.restore();

        // Parts of the overlays outside the content rect are drawn translucent
        drawOverlaysInRegion(
                canvas,
                paddingLeft,
                paddingTop,
                paddingRight,
                contentTop,
                100);

        // The side strips span only the content rect's height, so they don't overlap the top and
        // bottom bands. Alpha 100 of 255 leaves about 40% opacity, and the content rect, drawn
        // last, gets 255.
        drawOverlaysInRegion(
                canvas,
                paddingLeft,
                contentTop,
                contentLeft,
                contentBottom,
                100);

        drawOverlaysInRegion(
                canvas,
                contentRight,
                contentTop,
                paddingRight,
                contentBottom,
                100);

        drawOverlaysInRegion(
                canvas,
                paddingLeft,
                contentBottom,
                paddingRight,
                paddingBottom,
                100);

        drawOverlaysInRegion(
                canvas,
                contentLeft,
                contentTop,
                contentRight,
                contentBottom,
                255);
    }

    /**
     * Sizes every holder to the content rect, clamping a negative width or height to 0.
     */
    private void layoutOverlays() {
        for (OverlayHolder cell : overlays) {
            cell.setSize(
                    Math.max(contentRight - contentLeft, 0),
                    Math.max(contentBottom - contentTop, 0));
        }
    }

    private void fitOverlay(OverlayHolder holder) {
        PhotoCollageOverlay overlay;
        float distance;

        overlay = holder.getOverlay();
        distance = distanceFromCenter(overlay);

        if (distance < hitRadius) {
            int visibleWidth;
            int visibleHeight;
            float fittedScale;
            float relativeDistance;
            float t;

            // relativeDistance goes from 0 at the icon center to 1 at the radius, and the icon
            // scale goes from 1.25 down to 1; at half the radius it is 1.125.
            relativeDistance = distance / hitRadius;
            t = 1.0f - relativeDistance;

            scale = 1.0f * relativeDistance + 1.25f * t;

            if (contentRight > contentLeft) {
                visibleWidth = contentRight - contentLeft;
            } else {
                visibleWidth = 1;
            }

            if (contentBottom > contentTop) {
                visibleHeight = contentBottom - contentTop;
            } else {
                visibleHeight = 1;
            }

            // Blends from the overlay's own larger scale at the radius to a scale that matches the
            // 1.25x icon, less handleInset, at the center. Example: a 96-pixel icon, a 4-pixel
            // inset and 800x1000 content give max(116/800, 116/1000) = 0.145 at the center.
            fittedScale = t * Math.max(((1.25f * iconWidth - handleInset) / visibleWidth),
                    (1.25f * iconHeight - handleInset) / visibleHeight);

            fittedScale += relativeDistance * Math.max(overlay.getScaleX(), overlay.getScaleY());
            holder.setScale(fittedScale);
        } else {
            // Outside the radius the icon returns to normal size, and the holder gets -1 in place
            // of a fitted scale.
            scale = 1f;
            holder.setScale(-1f);
        }

        // Only the icon area is redrawn here; invalidateOverlay redraws the overlay's own area.
        invalidate(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
    }

    protected void updateGeometry() {
        int paddingLeft;
        int paddingRight;
        int paddingTop;
        int paddingBottom;
        int w;
        int h;

        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        w = getWidth() - paddingLeft - paddingRight;
        w = Math.max(w, 0);

        h = getHeight() - paddingTop - paddingBottom;
        h = Math.max(h, 0);

        // The padding variables become the icon rect: centered horizontally, with its bottom
        // iconMargin above the bottom padding. Example: width 1080, no padding and a 96-pixel icon
        // give left 492, right 588.
        paddingLeft += (w - iconWidth) / 2;
        paddingRight = paddingLeft + iconWidth;

        paddingTop += h - iconHeight - iconMargin;
        paddingBottom = paddingTop + iconHeight;

        deleteIcon.setBounds(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Grows the icon rect by an eighth of its size on each side, the extra room the icon needs
        // at scale 1.25 about its center; odd sizes are split as W/2 and W - W/2.
        iconBounds.set(
                (int) Math.floor(paddingLeft - (iconWidth / 2) * 0.25f),
                (int) Math.floor(paddingTop - (iconHeight / 2) * 0.25f),
                (int) Math.ceil(paddingRight + (iconWidth - iconWidth / 2) * 0.25f),
                (int) Math.ceil(paddingBottom + (iconHeight - iconHeight / 2) * 0.25f));

        // The content size is floored at 1 so the divisions below never divide by zero.
        if (contentRight > contentLeft) {
            w = contentRight - contentLeft;
        } else {
            w = 1;
        }

        if (contentBottom > contentTop) {
            h = contentBottom - contentTop;
        } else {
            h = 1;
        }

        pivotX = paddingLeft + iconWidth / 2;
        pivotY = paddingTop + iconHeight / 2;

        centerX = (paddingLeft + (paddingRight - paddingLeft) / 2f - contentLeft) / (float) w;
        centerY = (paddingTop + (paddingBottom - paddingTop) / 2f - contentTop) / (float) h;

        // The radius is two icon sizes in position units, taking the larger ratio: a 96-pixel icon
        // over 960 content pixels gives 0.2.
        hitRadius = Math.max(
                2 * iconWidth / (float) w,
                2 * iconHeight / (float) h);
    }

    /**
     * Skips empty regions. Every holder is drawn through its own matrix with the origin at the
     * content rect's corner, so regions differ only in clip and alpha; the alpha of the last call
     * stays set on the holders.
     */
    private void drawOverlaysInRegion(
            Canvas canvas,
            int left,
            int top,
            int right,
            int bottom,
            int alpha) {

        Matrix matrix;

        if (left < right && top < bottom) {
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            canvas.translate(contentLeft, contentTop);

            for (OverlayHolder cell : overlays) {
                matrix = cell.getMatrix();

                canvas.save();
                canvas.concat(matrix);

                cell.setAlpha(alpha);
                cell.draw(canvas);

                canvas.restore();
            }

            canvas.restore();
        }
    }

    /**
     * Euclidean distance, in position units, from the overlay's position to the icon center.
     */
    private float distanceFromCenter(PhotoCollageOverlay overlay) {
        float x;
        float y;

        x = overlay.getPositionX();
        y = overlay.getPositionY();

        x -= centerX;
        y -= centerY;

        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Matches by identity; throws AssertionError when the overlay has no holder.
     */
    private OverlayHolder findHolder(PhotoCollageOverlay overlay) {
        for (OverlayHolder entry : overlays) {
            if (overlay == entry.getOverlay()) {
                return entry;
            }
        }

        throw new AssertionError();
    }

    /**
     * Maps the four corners of the holder's local rect through its matrix and takes the
     * axis-aligned box around them, so rotation is covered. Floor and ceil keep partly covered
     * pixels, and adding the content origin gives view coordinates.
     */
    private void computeBounds(OverlayHolder holder, Rect bounds) {
        Matrix matrix;
        float width;
        float height;
        float x;
        float y;
        float l;
        float r;
        float t;
        float b;

        matrix = holder.getMatrix();
        width = holder.getWidth();
        height = holder.getHeight();

        cornerPoints[0] = 0.0f;
        cornerPoints[1] = 0.0f;

        cornerPoints[2] = width;
        cornerPoints[3] = 0.0f;

        cornerPoints[4] = width;
        cornerPoints[5] = height;

        cornerPoints[6] = 0.0f;
        cornerPoints[7] = height;

        matrix.mapPoints(cornerPoints);

        x = Math.min(cornerPoints[4], cornerPoints[6]);
        x = Math.min(cornerPoints[2], x);
        x = Math.min(cornerPoints[0], x);

        y = Math.min(cornerPoints[5], cornerPoints[7]);
        y = Math.min(cornerPoints[3], y);
        y = Math.min(cornerPoints[1], y);

        l = x;
        t = y;

        x = Math.max(cornerPoints[4], cornerPoints[6]);
        x = Math.max(cornerPoints[2], x);
        x = Math.max(cornerPoints[0], x);

        y = Math.max(cornerPoints[5], cornerPoints[7]);
        y = Math.max(cornerPoints[3], y);
        y = Math.max(cornerPoints[1], y);

        r = x;
        b = y;

        bounds.left = (int) Math.floor(l) + contentLeft;
        bounds.top = (int) Math.floor(t) + contentTop;

        bounds.right = (int) Math.ceil(r) + contentLeft;
        bounds.bottom = (int) Math.ceil(b) + contentTop;
    }

}
