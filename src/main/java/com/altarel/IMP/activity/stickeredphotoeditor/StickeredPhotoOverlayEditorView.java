/*
 * Draws stickers over a content rectangle inside the view, dims the parts of them that fall
 * outside it, and shows a delete icon near the bottom that grows as a sticker is dragged towards
 * it. Stickers come from an OverlayLayout and are wrapped in StickerItem objects kept in provider
 * order. That order sets the paint order and, reversed, the hit-test order. Callers set the
 * content rectangle with setOffsets, and gesture code then uses findOverlayAtScreen and the move,
 * scale and rotate methods. Each edit passes through refreshOverlay, which updates the icon's
 * scale and redraws the old and new bounds. Overlay positions and the icon centre are fractions of
 * the content size.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

public final class StickeredPhotoOverlayEditorView extends View {
    /**
     * Content rectangle in view pixels: offsetX and offsetY are its top-left corner and
     * contentRight and contentBottom its far edges. Items are sized to its width and height and
     * drawn translated by the offset.
     */
    private int offsetX;
    private int offsetY;
    private int contentRight;
    private int contentBottom;
    /**
     * Delete icon centre as a fraction of content width and height, in the same units as overlay
     * positions; set in layoutCloseIcon.
     */
    private float centerX;
    private float centerY;
    /**
     * Radius in content fractions within which a sticker counts as near the delete icon; twice the
     * icon's larger relative extent.
     */
    private float hitRadius;
    private Drawable closeIcon;
    private final int iconMargin;
    private float borderWidth;
    private int iconWidth;
    private int iconHeight;
    /**
     * Icon rectangle grown by 1.25 about its centre, the largest size the icon is drawn at; used
     * as the area to redraw when its scale changes.
     */
    private final Rect iconBounds;
    /**
     * Pivot in view pixels for scaling the icon; equals the icon's centre.
     */
    private int pivotX;
    private int pivotY;
    /**
     * Current icon scale: 1.0 when no sticker is near, up to 1.25 when one sits on the icon
     * centre.
     */
    private float overlayScale;
    private List<StickerItem> overlays = new ArrayList<StickerItem>(0);
    private OverlayLayout overlayProvider;

    /**
     * Square scratch bitmap 48dp per side, with its pixel buffer and canvas, reused by every hit
     * test so that a tap allocates nothing.
     */
    private int hitSize;
    private Bitmap hitBitmap;
    private int[] hitPixels;
    private Canvas hitCanvas;

    /**
     * Scratch arrays shared by computeBounds, hitTestOverlay and findOverlayAtScreen, so those
     * methods must not run concurrently.
     */
    private final float[] cornerPoints = new float[8];
    private final float[] pointBuffer = new float[2];
    private final int[] locationBuffer = new int[2];
    private final Rect boundsBuffer = new Rect();

    public StickeredPhotoOverlayEditorView(Context context)
    {
        this(context, null);
    }

    public StickeredPhotoOverlayEditorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StickeredPhotoOverlayEditorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        Resources res = context.getResources();
        
        // load delete icon and compute extents
        closeIcon = res.getDrawable(R.drawable.icn_delete);
        iconWidth = closeIcon.getIntrinsicWidth();
        iconHeight = closeIcon.getIntrinsicHeight();
        iconBounds = new Rect();
        // Gap between the icon's lower edge and the padded bottom of the view.
        iconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        // Subtracted from the enlarged icon size when updateScale shrinks a sticker towards the
        // icon.
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics());
        overlayScale = 1.0f;

        hitSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, getResources().getDisplayMetrics());
        hitBitmap = Bitmap.createBitmap(hitSize, hitSize, Bitmap.Config.ARGB_8888);
        hitPixels = new int[hitSize * hitSize];
        hitCanvas = new Canvas(hitBitmap);

    }
    
    /**
     * Euclidean distance from the overlay's position to the icon centre, both as content
     * fractions; e.g. position (0.5, 0.5) and centre (0.5, 0.9) give 0.4.
     */
    private float distanceTo(StickeredPhotoOverlay overlay)
    {
        float x = overlay.getPosX(), y = overlay.getPosY();
        float dx = x - centerX;
        float dy = y - centerY;
        
        return (float)Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Matches by identity. An overlay with no item in the list breaks this precondition and raises
     * AssertionError.
     */
    private StickerItem findItem(StickeredPhotoOverlay overlay)
    {
        for (StickerItem item : overlays) {
            if (overlay == item.getOverlay())
                return item;
        }
        
        throw new AssertionError();
    }

    /**
     * Only a real change resizes the items and requests layout. The layout pass reaches
     * layoutCloseIcon, which recomputes the icon centre and hit radius against the new content
     * size.
     */
    public void setOffsets(int x, int y, int right, int bottom) {
        boolean changed = false;
        if (x != offsetX) {
            offsetX = x;
            changed = true;
        }
        if (y != offsetY) {
            offsetY = y;
            changed = true;
        }
        if (right != contentRight) {
            contentRight = right;
            changed = true;
        }
        if (bottom != contentBottom) {
            contentBottom = bottom;
            changed = true;
        }
        if (changed) {
            updateItemOffsets();
            requestLayout();
        }
    }
    
    public void refreshOverlay(StickeredPhotoOverlay overlay)
    {
        StickerItem item = findItem(overlay);
        computeBounds(item, boundsBuffer);
        // Bounds are taken before and after item.refresh() and joined, so that a sticker that
        // moved or shrank also clears the area it left behind.
        int oldLeft = boundsBuffer.left, oldTop = boundsBuffer.top;
        int oldRight = boundsBuffer.right, oldBottom = boundsBuffer.bottom;
        item.refresh();
        // Also updates the icon scale and the item's preview scale, which can change the new
        // bounds computed next.
        updateScale(item);
        
        computeBounds(item, boundsBuffer);
        boundsBuffer.union(oldLeft, oldTop, oldRight, oldBottom);
        invalidate(boundsBuffer.left, boundsBuffer.top, boundsBuffer.right, boundsBuffer.bottom);
    }
    
    /**
     * Rebuilds every item from the provider's current list, skipping overlays for which
     * StickerItem.create returns null; with no provider the view shows nothing.
     */
    public void reloadOverlays()
    {
        if (overlayProvider != null) {
            Context context = getContext();
            
            List<StickeredPhotoOverlay> providerOverlays = overlayProvider.getOverlays();
            
            overlays.clear();
            
            for (StickeredPhotoOverlay providerOverlay : providerOverlays) {
                StickerItem item = StickerItem.create(context, providerOverlay);
                
                if (item != null)
                    overlays.add(item);
            }
            
            // New items need the content size before they can draw or be hit-tested.
            updateItemOffsets();
        }
        else {
            overlays.clear();
        }
        
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // compute drawable limits
        int leftPadding = getPaddingLeft();
        // Clamped so that padding larger than the view gives empty regions rather than reversed
        // ones, which drawRegion skips.
        int rightLimit = Math.max(getWidth() - getPaddingRight(), leftPadding);
        int topPadding = getPaddingTop();
        int bottomLimit = Math.max(getHeight() - getPaddingBottom(), topPadding);

        // draw delete icon
        canvas.save();
        // The icon is drawn first, so stickers dragged over it paint on top.
        canvas.scale(overlayScale, overlayScale, pivotX, pivotY);
        closeIcon.draw(canvas);
        canvas.restore();

        // draw at reduced opacity outside content area
        drawRegion(canvas, leftPadding, topPadding, rightLimit, offsetY, 100);
        // Together with the top band drawn just before, these strips cover the left and right
        // sides of the content and the band below it, so the five calls tile the padded area
        // without overlap.
        drawRegion(canvas, leftPadding, offsetY, offsetX, contentBottom, 100);
        drawRegion(canvas, contentRight, offsetY, rightLimit, contentBottom, 100);
        drawRegion(canvas, leftPadding, contentBottom, rightLimit, bottomLimit, 100);

        // draw at full opacity within content area
        drawRegion(canvas, offsetX, offsetY, contentRight, contentBottom, 255);
    }


    /**
     * The icon is placed from the view size and padding, so it is recomputed on every layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        layoutCloseIcon();
        
        invalidate();
    }

    /**
     * resolveSize returns the spec size under EXACTLY and otherwise the suggested minimum, or a
     * smaller AT_MOST limit, so the view's real size comes from its parent.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int minWidth = getSuggestedMinimumWidth();
        int minHeight = getSuggestedMinimumHeight();
        
        int width = resolveSize(minWidth, widthMeasureSpec);
        int height = resolveSize(minHeight, heightMeasureSpec);
        
        setMeasuredDimension(width, height);
    }

    /**
     * Replaces the provider and rebuilds all items at once; passing null empties the view.
     */
    public void setLayout(OverlayLayout layout)
    {
        overlayProvider = layout;
        reloadOverlays();
    }
    
    /**
     * Gives each item the content size, clamped at zero when the edges are unset or reversed.
     */
    private void updateItemOffsets()
    {
        for (StickerItem item : overlays) {
            item.setSize(Math.max(contentRight - offsetX, 0), Math.max(contentBottom - offsetY, 0));
        }
    }

    /**
     * Reuses the existing items in the provider's new order, matched by identity. Items whose
     * overlay is no longer provided are dropped, and new overlays get no item until
     * reloadOverlays. Needs a non-null provider.
     */
    public void reorderOverlays()
    {
        List<StickerItem> reordered = new ArrayList<StickerItem>(overlays.size());
        for (StickeredPhotoOverlay overlay : overlayProvider.getOverlays()) {
            for (StickerItem item : overlays) {
                if (overlay == item.getOverlay())
                    reordered.add(item);
            }
        }
        
        overlays = reordered;
        
        invalidate();
    }

    private void updateScale(StickerItem selected)
    {
        StickeredPhotoOverlay overlay = selected.getOverlay();
        float distance = distanceTo(overlay);
        
        if (distance < hitRadius) {
            // t runs from 0 at the icon centre to just under 1 at the edge of hitRadius. The
            // preview scale blends from the content share taken by the enlarged icon less the
            // border, at t = 0, towards the overlay's larger own scale as t nears 1, using 1 for
            // an empty content side.
            float t = distance / hitRadius;
            
            // E.g. t = 0.5 gives an icon scale of 1.25 * 0.5 + 0.5 = 1.125.
            overlayScale = 1.25f * (1 - t) + 1.0f * t;

            // shrink the sticker towards the enlarged delete icon as it gets closer
            selected.setPreviewScale(Math.max((1.25f * iconWidth - borderWidth) / 
                    (contentRight > offsetX ? contentRight - offsetX : 1),
                    (1.25f * iconHeight - borderWidth) / (contentBottom > offsetY ? contentBottom - offsetY : 1)) * (1 - t) +
                    t * Math.max(overlay.getScaleX(), overlay.getScaleY()));
        }
        else {
            overlayScale = 1.0f;
            selected.setPreviewScale(-1.0f);
        }
        
        // Only the area of the icon at its largest is redrawn here; the sticker's own area is
        // invalidated by refreshOverlay.
        invalidate(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
    }
    
    /**
     * Any change rebuilds every item rather than only the changed one.
     */
    public void onOverlayUpdated(StickeredPhotoOverlay overlay)
    {
        reloadOverlays();
    }

    /**
     * Converts screen coordinates to view coordinates by subtracting the view's position on
     * screen, then hit-tests.
     */
    public StickeredPhotoOverlay findOverlayAtScreen(int x, int y)
    {
        getLocationOnScreen(locationBuffer);
        
        return hitTestOverlay(x - locationBuffer[0], y - locationBuffer[1]);
    }

    /**
     * Multiplies the overlay's horizontal scale and clamps the result to 0.01–1.5; e.g. 1.2 × 1.5
     * = 1.8 is stored as 1.5.
     */
    public void scaleOverlay(StickeredPhotoOverlay overlay, float relativeScale)
    {
        float minScale = 0.01f;
        float maxScale = 1.5f;
        float newScale = overlay.getScaleX() * relativeScale;
        
        newScale = Math.min(newScale, maxScale);
        newScale = Math.max(newScale, minScale);

        overlay.setScale(newScale);
        refreshOverlay(overlay);
    }
    
    public StickeredPhotoOverlay hitTestOverlay(int x, int y)
    {
        // render each item around the point and check for non-transparent pixels

        x -= offsetX;
        y -= offsetY;

        // Walks from the end of the list, the last-drawn and so topmost item, and returns the
        // first item with any non-transparent pixel near the point, or null if none has one.
        for (int i = overlays.size() - 1; i >= 0; --i) {
            StickerItem item = overlays.get(i);
            Matrix hitMatrix = item.getHitMatrix();

            // The hit matrix maps the content-space point into the space that item.draw paints in.
            pointBuffer[0] = x;
            pointBuffer[1] = y;
            hitMatrix.mapPoints(pointBuffer);

            float pixelX = pointBuffer[0];
            float pixelY = pointBuffer[1];

            // Cleared for each item so that pixels left by a previous item cannot give a false
            // hit.
            hitCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            hitCanvas.save();
            // Moves the mapped point to the centre of the scratch square, so a hit means opaque
            // pixels within hitSize / 2 of it on each axis.
            hitCanvas.translate(-pixelX + hitSize / 2, -pixelY + hitSize / 2);
            item.draw(hitCanvas);
            hitCanvas.restore();

            if (hasOpaquePixels(hitBitmap, hitSize)) {
                return item.getOverlay();
            }
        }

        return null;
    }

    /**
     * True if any pixel's alpha byte is non-zero; size must match the dimensions hitPixels was
     * allocated for.
     */
    private boolean hasOpaquePixels(Bitmap bitmap, int size)
    {
        bitmap.getPixels(hitPixels, 0, size, 0, 0, size, size);
        for (int i = 0; i < hitPixels.length; ++i)
            if ((hitPixels[i] & 0xff000000) != 0)
                return true;

        return false;
    }

    /**
     * Same near-icon test that updateScale uses to enlarge the icon.
     */
    public boolean isWithinRange(StickeredPhotoOverlay overlay)
    {
        return distanceTo(overlay) < hitRadius;
    }

    /**
     * Stores the negated angle as the overlay's rotation, replacing the previous value rather than
     * adding to it.
     */
    public void rotateOverlay(StickeredPhotoOverlay overlay, float relativeAngle)
    {
        overlay.setRotation(-relativeAngle);
        refreshOverlay(overlay);
    }

    public void moveOverlay(StickeredPhotoOverlay overlay, float relativeX, float relativeY)
    {
        // relative move in view coordinates
        relativeX /= contentRight - offsetX;
        relativeY /= contentBottom - offsetY;
        
        // Pixels become content fractions and are subtracted; e.g. with content 800 wide, a
        // relativeX of 80 lowers posX by 0.1.
        float posX = overlay.getPosX(), posY = overlay.getPosY();
        posX -= relativeX;
        posY -= relativeY;
        
        overlay.setPosX(posX);
        overlay.setPosY(posY);
        
        refreshOverlay(overlay);
    }

    /**
     * Maps the item's four corners through its matrix and takes the axis-aligned box around them.
     * The box is rounded outwards and shifted by the content offset into view pixels, so rotated
     * stickers are fully covered.
     */
    private void computeBounds(StickerItem item, Rect bounds)
    {
        Matrix matrix = item.getMatrix();
        float width = item.getWidth(), height = item.getHeight();
        float[] points = cornerPoints;
        
        points[0] = 0;
        points[1] = 0;
        points[2] = width;
        points[3] = 0;
        points[4] = width;
        points[5] = height;
        points[6] = 0;
        points[7] = height;
        
        matrix.mapPoints(points);
        
        float minX = points[0];
        float minY = points[1];
        
        minX = Math.min(minX, points[2]);
        minX = Math.min(minX, points[4]);
        minX = Math.min(minX, points[6]);
        
        minY = Math.min(minY, points[3]);
        minY = Math.min(minY, points[5]);
        minY = Math.min(minY, points[7]);
        
        float maxX = points[0];
        float maxY = points[1];
        
        maxX = Math.max(maxX, points[2]);
        maxX = Math.max(maxX, points[4]);
        maxX = Math.max(maxX, points[6]);
        
        maxY = Math.max(maxY, points[3]);
        maxY = Math.max(maxY, points[5]);
        maxY = Math.max(maxY, points[7]);
        
        bounds.left = offsetX + (int)Math.floor(minX);
        bounds.top = offsetY + (int)Math.floor(minY);
        bounds.right = offsetX + (int)Math.ceil(maxX);
        bounds.bottom = offsetY + (int)Math.ceil(maxY);
    }
    
    /**
     * Centres the icon horizontally in the padded area, with its lower edge iconMargin above the
     * padded bottom; e.g. a padded width of 1000 and an icon 100 wide give left = padding + 450.
     */
    protected void layoutCloseIcon()
    {
        int leftPadding = getPaddingLeft();
        int width = Math.max(getWidth() - leftPadding - getPaddingRight(), 0);
        int topPadding = getPaddingTop();
        int height = Math.max(getHeight() - topPadding - getPaddingBottom(), 0);
        
        int left = leftPadding + (width - iconWidth) / 2;
        int right = left + iconWidth;
        // Here bottom holds the icon's upper edge and top its lower edge, matching the argument
        // order passed to setBounds.
        int bottom = topPadding + height - iconHeight - iconMargin;
        int top = bottom + iconHeight;
        
        closeIcon.setBounds(left, bottom, right, top);
        int iconCenterX = left + iconWidth / 2;
        int iconCenterY = bottom + iconHeight / 2;
        iconBounds.set((int)Math.floor(iconCenterX + 1.25f * (left - iconCenterX)),
                       (int)Math.floor(iconCenterY + 1.25f * (bottom - iconCenterY)),
                       (int)Math.ceil(iconCenterX + 1.25f * (right - iconCenterX)),
                       (int)Math.ceil(iconCenterY + 1.25f * (top - iconCenterY)));

        // A content side of zero or less is treated as 1 so that the divisions below stay finite.
        float contentWidth = (contentRight > offsetX ? contentRight - offsetX : 1);
        float contentHeight = (contentBottom > offsetY ? contentBottom - offsetY : 1);
        
        pivotX = left + iconWidth / 2;
        pivotY = bottom + iconHeight / 2;
        
        // Icon centre converted to content fractions so it can be compared with overlay positions.
        centerX = (left + iconWidth / 2.0f - offsetX) / contentWidth;
        centerY = (bottom + iconHeight / 2.0f - offsetY) / contentHeight;
        
        // E.g. an icon 100 wide on content 1000 wide gives 0.2 across.
        hitRadius = Math.max(2 * iconWidth / contentWidth, 2 * iconHeight / contentHeight);
    }
    
    /**
     * Skips empty rectangles, clips to the region and draws every item in list order. Alpha is set
     * on each item before it is drawn, so items keep the last alpha used.
     */
    private void drawRegion(Canvas canvas, int left, int top, int right, int bottom, int alpha)
    {
        if (left >= right || top >= bottom)
            return;
        
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.translate(offsetX, offsetY);

        Matrix matrix;
        for (StickerItem item : overlays) {
            matrix = item.getMatrix();
            canvas.save();
            canvas.concat(matrix);
            
            item.setAlpha(alpha);
            item.draw(canvas);
            
            canvas.restore();
        }

        canvas.restore();
    }
}
