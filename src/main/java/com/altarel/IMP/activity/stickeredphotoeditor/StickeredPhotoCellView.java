/*
 * Displays one photo inside a cell, lets it be zoomed and panned, and keeps the view's position in
 * sync with a CellTransform that holds a zoom and a normalized center. setCell copies the
 * transform and, when the item URL changes, marks the image for reload. onDraw then calls
 * loadImageIfNeeded, which may use a memory-cached image and then requests a full one, first
 * resolving a playable asset when the longer content side exceeds 1126 pixels. Request and resolve
 * results are posted back to the view's thread, where setImage stores the image and reapplies the
 * cell transform. Drawing uses a lazily rebuilt base matrix, scaled by zoomFactor and translated
 * by the pan, and zoomAt and panTo write their results back into the cell.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public final class StickeredPhotoCellView extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener,
        ImageRequestListener
{
    /**
     * URL recorded with the displayed image; setCell compares the new item's URL against it to
     * decide whether a reload is needed.
     */
    private URL imageUrl;
    private Image image;
    /**
     * Set from the last request's error and reset by every setCell; while true, loadImageIfNeeded
     * issues no new request.
     */
    private boolean loadFailed;

    private Paint paint;
    private DrawMode drawMode;
    /**
     * Set when the item changes or a pending request is released; it takes effect through
     * loadImageIfNeeded on the next draw.
     */
    private boolean needsImageLoad;

    /**
     * Private copy of the caller's transform; zoomAt and panTo write the current zoom and
     * normalized center back into it, and getCell returns this same object.
     */
    private CellTransform cell;

    /**
     * Stays 1 until updateAspectRatio runs with a listener set.
     */
    private float imageAspectRatio = 1.f;
    private AspectRatioListener aspectRatioListener;

    // tracking the drawing transform
    private Matrix imageMatrix;
    /**
     * Rebuild flags: matrixValid guards imageMatrix, and baseValid guards baseMatrix and the base
     * sizes. Invalidating only clears a flag, and the work happens on the next updateMatrix or
     * ensureBaseMatrix.
     */
    private boolean matrixValid;
    private Matrix baseMatrix;
    /**
     * Size of the image after baseMatrix and before zoom; it is zero while no image is set.
     */
    private float baseImageWidth;
    private float baseImageHeight;
    /**
     * Zoom at which the base image covers the whole content area on both axes; resetZoom targets
     * it.
     */
    private float fitZoom;
    private boolean baseValid;
    /**
     * Multiplier over the base size, held between 1 and 4 by zoomAt and applyCellTransform.
     */
    private float zoomFactor;
    /**
     * Offset of the content area's top-left corner inside the scaled image, in pixels. It becomes
     * a negative translation only on an axis where the scaled image is larger than the content.
     */
    private float panX;
    private float panY;

    // zooming animation
    private ValueAnimator zoomAnimator;
    /**
     * Pivot of the running zoom animation in content coordinates, which onAnimationUpdate keeps
     * fixed on screen.
     */
    private float animPivotX;
    private float animPivotY;

    /**
     * The in-flight request. While it is non-null, loadImageIfNeeded starts no other, and it is
     * cleared when the completion is posted back.
     */
    ImageRequest imageRequest;

    // true while the current request loads a resolved asset
    boolean useResolvedAsset;

    /**
     * Dashed stroke paint, also passed as the hardware layer's paint.
     */
    private Paint borderPaint;

    /**
     * Modes for the cell. See
     * {@link com.altarel.IMP.activity.stickeredphotoeditor.StickeredPhotoCellView#setDrawMode(DrawMode)}
     */
    public static enum DrawMode {
        NORMAL,
        /**
         * Hides the image: getBitmapForDrawing returns null, and setCell drops any loaded image.
         */
        EMPTY,
        DROP_TARGET
    }

    /**
     * Listener for changes in the aspectRatio of the contained image.
     */
    public interface AspectRatioListener {
        /**
         * Receives the view's width-to-height ratio from updateAspectRatio.
         */
        void onAspectRatioChanged(float aspectRatio);
    }

    public StickeredPhotoCellView(Context context)
    {
        this(context, null);
    }

    public StickeredPhotoCellView(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public StickeredPhotoCellView(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);

        // paint with bilinear filter, dither and source-over
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        imageMatrix = new Matrix();
        matrixValid = true;
        baseMatrix = new Matrix();
        baseImageWidth = 0.f;
        baseImageHeight = 0.f;
        fitZoom = 1.f;
        baseValid = true;
        zoomFactor = 1.f;

        // A stroke of 2 typographic points is converted to pixels for this display, and dashes and
        // gaps are each 1.2 times that length.
        final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 2.f, getResources().getDisplayMetrics());
        final float dashLen = 1.2f * strokeWidth;
        borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setPathEffect(new DashPathEffect(new float[] { dashLen, dashLen }, 0.f));

        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
        // draw this view into a hardware layer
        setLayerType(LAYER_TYPE_HARDWARE, borderPaint);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancels a pending load and any running zoom animation, so posted results and animation
        // frames stop once the view leaves the window.
        releaseImageRequest();
        cancelZoomAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Content area inside the padding; right and bottom are clamped so that a view smaller
        // than its padding gives zero size rather than a negative one.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = Math.max(getWidth() - getPaddingRight(), left);
        int bottom = Math.max(getHeight() - getPaddingBottom(), top);
        int width = right - left;
        int height = bottom - top;

        // Nothing is loaded or drawn until the content area has a size, so image requests always
        // use real dimensions.
        if (width == 0 || height == 0) {
            return;
        }

        // Loading starts lazily from here; loadImageIfNeeded returns at once while a request is
        // pending or an image is already held.
        loadImageIfNeeded();

        // Get the bitmap for drawing. If it's null, nothing we can do.
        Bitmap bitmap = getBitmapForDrawing();
        if (bitmap == null) {
            return;
        }

        // Rebuilds imageMatrix only if something invalidated it since the last draw.
        updateMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        float oldCenterPanX = 0.f;
        float oldCenterPanY = 0.f;
        // The current center is saved as a fraction of the scaled image before the base is
        // invalidated, while getScaledImage* still uses the old base. Example: old width 400, panX
        // 300 and scaled width 1200 give (300 + 200) / 1200 ≈ 0.417.
        boolean hadImage = (image != null && baseValid);
        if (hadImage) {
            // get the current center
            float centerX = panX + (oldw / 2);
            oldCenterPanX = centerX / getScaledImageWidth();

            float centerY = panY + (oldh / 2);
            oldCenterPanY = centerY / getScaledImageHeight();
        }

        // size changed, matrix updating/pan adjustment will need to happen
        invalidateBase();
        invalidateMatrix();

        super.onSizeChanged(w, h, oldw, oldh);

        if (hadImage) {
            // keep the same normalized center after the size change
            updateMatrix();
            // updateMatrix rebuilds the base for the new size first, so the saved fractions are
            // scaled by the new image size; panTo clamps and also writes the cell's normalized
            // center.
            panTo((oldCenterPanX * getScaledImageWidth()) - (w / 2), (oldCenterPanY * getScaledImageHeight()) - (h / 2));

            updateAspectRatio();
        }
    }

    public void setCell(CellTransform newCell)
    {
        URL newUrl = (newCell != null && newCell.item != null) ? newCell.item.getUrl() : null;
        // URLs are compared with equals from both sides, so a change to or from null also counts.
        // When both the old and new cell are null, nothing counts as changed.
        boolean changedImage =
            ((this.cell != null || newCell != null) &&
             ((newUrl != null && !newUrl.equals(imageUrl)) || (imageUrl != null && !imageUrl.equals(newUrl))));

        // if this change moves, zooms in or out, we need to do a bit more.
        boolean changedCell = false;
        // A missing cell counts as zoom 1 centered at 0,0, so switching between null and a cell
        // with exactly those values is not a change.
        if (this.cell != null || newCell != null) {
            final float newZoom = (newCell != null ? newCell.zoom : 1.f);
            final float newNormX = (newCell != null ? newCell.normX : 0.f);
            final float newNormY = (newCell != null ? newCell.normY : 0.f);

            final float oldZoom = (this.cell != null ? this.cell.zoom : 1.f);
            final float oldNormX = (this.cell != null ? this.cell.normX : 0.f);
            final float oldNormY = (this.cell != null ? this.cell.normY : 0.f);

            changedCell = ((oldZoom != newZoom) || (oldNormX != newNormX) || (oldNormY != newNormY));
        }

        // Every call, even one that changes nothing, clears a previous failure so that a later
        // draw may try loading again.
        loadFailed = false;

        if (!changedImage && !changedCell) {
            return;
        }
        // The caller's object is copied, so edits made by this view do not reach it; a null cell
        // also drops the image.
        if (newCell != null) {
            cell = new CellTransform(newCell);
        } else {
            cell = null;
            image = null;
        }

        // in empty mode, drop the image
        if (drawMode == DrawMode.EMPTY && image != null) {
            image = null;
        }

        // A different image cancels the pending request and defers loading to the next onDraw,
        // which the invalidate() below schedules.
        if (changedImage) {
            if (imageRequest != null) {
                releaseImageRequest();
            }
            needsImageLoad = true;
        }

        // While a load is pending, the transform is applied later by setImage, once the new
        // image's base size is known.
        if (changedCell && !needsImageLoad) {
            applyCellTransform();
        }

        // whenever any of this changes, we tend to want a new draw
        invalidate();
    }

    /**
     * Brings zoomFactor and pan to the cell's values. It first zooms around the content center,
     * then replaces the pan with the one that puts the cell's normalized center in the middle of
     * the content area. Example: normX 0.5, base width 800, zoom 2 and content width 400 give a
     * pan of (0.5 × 1600) − 200 = 600.
     */
    private void applyCellTransform()
    {
        // keep the cell zoom within 1..4
        final float cellZoom = (cell != null ? Math.min(4.f, Math.max(1.f, cell.zoom)) : 1.f);

        // get the current view center, convert to center of image
        final float centerX = (getContentWidth() / 2) + panX;
        final float centerY = (getContentHeight() / 2) + panY;

        final float zoomDiff = (cell != null ? (cell.zoom / zoomFactor) : 1.f);
        final float centerZoomedX = (centerX * zoomDiff) - centerX;
        final float centerZoomedY = (centerY * zoomDiff) - centerY;

        // apply the new zoom
        zoomFactor = cellZoom;
        invalidateMatrix();
        updateMatrix();

        // keep the view center in place
        panX = clampPanX(panX + centerZoomedX);
        panY = clampPanY(panY + centerZoomedY);

        invalidateMatrix();
        updateMatrix();

        // normalized center of the cell
        final float newNormX = (cell != null ? cell.normX : 0.f);
        final float newNormY = (cell != null ? cell.normY : 0.f);

        // pin to the center
        float xPan = (newNormX * getScaledImageWidth()) - (getContentWidth() / 2);
        float yPan = (newNormY * getScaledImageHeight()) - (getContentHeight() / 2);

        // pan to our new center point
        panX = clampPanX(xPan);
        panY = clampPanY(yPan);

        // Only flags the matrix; it is rebuilt on the next updateMatrix, normally from onDraw.
        invalidateMatrix();
    }

    Image getImage()
    {
        return image;
    }

    public void setDrawMode(DrawMode drawMode)
    {
        if (this.drawMode != drawMode) {
            this.drawMode = drawMode;
            invalidate();
        }
    }

    public float getImageAspectRatio()
    {
        return imageAspectRatio;
    }

    public void setImageAspectRatioChangeListener(AspectRatioListener listener)
    {
        aspectRatioListener = listener;
    }

    /**
     * Null in EMPTY mode, with no image, or when the image's bitmap is missing or recycled, so
     * onDraw never draws a recycled bitmap.
     */
    protected Bitmap getBitmapForDrawing()
    {
        Bitmap bitmap;
        return (drawMode == DrawMode.EMPTY ||
                image == null ||
                (bitmap = image.getBitmap()) == null ||
                bitmap.isRecycled()) ?
               null : bitmap;
    }

    public float getPanPositionX()
    {
        return panX;
    }

    /**
     * Largest pan that keeps the content area inside the scaled image; zero when the image is no
     * wider than the content.
     */
    public float getMaxPanPositionX()
    {
        return Math.max(getScaledImageWidth() - getContentWidth(), 0.f);
    }

    public float getPanPositionY()
    {
        return panY;
    }

    public float getMaxPanPositionY()
    {
        return Math.max(getScaledImageHeight() - getContentHeight(), 0.f);
    }

    public void zoomTo(float newZoom, boolean animated)
    {
        // Pivots on the content center, found by integer division, so odd sizes round down.
        zoomAt(newZoom, getContentWidth() / 2, getContentHeight() / 2, animated);
    }

    /**
     * Zooms so that the image point under the content position centerX, centerY stays there.
     * Example: going from zoom 1 to 2 at centerX 200 with panX 0 gives pan 0 + (200 × 2 − 200) =
     * 200, which puts image point 200, now at 400, back under x 200. The cell's zoom and
     * normalized center are written, so a cell must be set.
     */
    public void zoomAt(float newZoom, float centerX, float centerY, boolean animated)
    {
        // zoom within range for all requests
        final float adjustedZoom = Math.min(4.f, Math.max(1.f, newZoom));

        // figure scale factor relative to current scale
        final float zoomDiff = adjustedZoom / zoomFactor;

        // requested zoom center, so the image stays the same "around" that spot.
        final float oldCenterX = centerX + panX;
        final float oldCenterY = centerY + panY;

        // the requested zoom as relative factor
        final float centerZoomedX = (oldCenterX * zoomDiff) - oldCenterX;
        final float centerZoomedY = (oldCenterY * zoomDiff) - oldCenterY;

        // Checked after clamping, so a request beyond 1..4 made at that limit also returns early.
        if (zoomFactor == adjustedZoom) {
            // nothing to do
            return;
        }

        // The cell receives the final zoom and center at once; the animation only moves zoomFactor
        // and the pan toward them frame by frame.
        if (animated) {
            // get the new pan location in screen coords
            float newPanX = clampPanX(panX + centerZoomedX);
            float newPanY = clampPanY(panY + centerZoomedY);

            // set it to the new zoom
            cell.zoom = adjustedZoom;

            // update the normalized mid location
            cell.normX = toNormalizedX(newPanX, adjustedZoom);
            cell.normY = toNormalizedY(newPanY, adjustedZoom);

            animateZoom(adjustedZoom, centerX, centerY);
        } else {
            // adjust our last pan by the zoom too
            zoomFactor = adjustedZoom;
            panX = clampPanX(panX + centerZoomedX);
            panY = clampPanY(panY + centerZoomedY);

            cell.zoom = adjustedZoom;
            cell.normX = toNormalizedX(panX, zoomFactor);
            cell.normY = toNormalizedY(panY, zoomFactor);

            invalidateMatrix();

            // we moved
            invalidate();
        }
    }

    public void setZoomFactor(float zoomFactor)
    {
        zoomTo(zoomFactor, false);
    }

    public float getZoomFactor()
    {
        return zoomFactor;
    }

    /**
     * fitZoom is clamped to 1..4 by zoomAt like any other request.
     */
    public void resetZoom(boolean animated)
    {
        zoomTo(fitZoom, animated);
    }

    /**
     * Returns false when the clamped position equals the current one, in which case neither the
     * cell nor the display changes.
     */
    public boolean panTo(float panX, float panY)
    {
        float newPanX = clampPanX(panX);
        float newPanY = clampPanY(panY);

        if ((newPanX == this.panX) && (newPanY == this.panY)) {
            return false;
        }

        this.panX = newPanX;
        this.panY = newPanY;

        cell.normX = toNormalizedX(this.panX, zoomFactor);
        cell.normY = toNormalizedY(this.panY, zoomFactor);

        invalidateMatrix();
        invalidate();

        return true;
    }

    /**
     * Keeps the content area inside the scaled image: first not below zero, then not past the
     * right edge. Example: scaled width 1200, content 400 and a request of 900 give 800.
     */
    private float clampPanX(float panX)
    {
        if (panX < 0.f) {
            panX = 0.f;
        }
        final int contentWidth = getContentWidth();
        final float scaledImageWidth = getScaledImageWidth();

        if (panX + contentWidth > scaledImageWidth) {
            panX = scaledImageWidth - contentWidth;
        }
        return panX;
    }

    /**
     * Same rule as clampPanX on the vertical axis.
     */
    private float clampPanY(float panY)
    {
        if (panY < 0.f) {
            panY = 0.f;
        }
        final int contentHeight = getContentHeight();
        final float scaledImageHeight = getScaledImageHeight();

        if (panY + contentHeight > scaledImageHeight) {
            panY = scaledImageHeight - contentHeight;
        }
        return panY;
    }

    /**
     * Recomputes only after invalidateBase. Without an image the base sizes become zero, while
     * baseMatrix and fitZoom keep their previous values.
     */
    private void ensureBaseMatrix()
    {
        if (baseValid) {
            return;
        }

        baseImageWidth = 0.f;
        baseImageHeight = 0.f;

        if (image != null) {
            final int contentWidth = getContentWidth();
            final int contentHeight = getContentHeight();

            baseMatrix = image.getScaleMatrix(contentWidth, contentHeight, 1);

            // Mapping the raw image bounds through the base matrix gives the image's size on
            // screen at zoom 1.
            RectF newBaseRect = new RectF(0.f, 0.f, image.getRawWidth(), image.getRawHeight());
            baseMatrix.mapRect(newBaseRect);

            baseImageWidth = newBaseRect.width();
            baseImageHeight = newBaseRect.height();

            final float fitWidth = (float)contentWidth / baseImageWidth;
            final float fitHeight = (float)contentHeight / baseImageHeight;
            // The larger ratio makes the image cover the content on both axes. Example: content
            // 400×300 and base 400×200 give max(1, 1.5) = 1.5.
            fitZoom = Math.max(fitWidth, fitHeight);
        }

        baseValid = true;
    }

    private int getContentWidth() {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    private int getContentHeight() {
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    private void invalidateBase()
    {
        baseValid = false;
    }

    /**
     * Goes through ensureBaseMatrix, so a call may rebuild an invalidated base.
     */
    private float getScaledImageWidth()
    {
        ensureBaseMatrix();
        return baseImageWidth * zoomFactor;
    }

    private float getScaledImageHeight()
    {
        ensureBaseMatrix();
        return baseImageHeight * zoomFactor;
    }

    private void invalidateMatrix()
    {
        matrixValid = false;
    }

    /**
     * Composes the base scale, then the zoom, then the translation; the translation is applied
     * last, so it moves the already-scaled image in screen pixels.
     */
    private void updateMatrix()
    {
        if (matrixValid) {
            return;
        }
        ensureBaseMatrix();
        // With no image, the matrix stays at identity.
        imageMatrix.reset();

        if (image != null) {
            final int contentWidth = getContentWidth();
            final int contentHeight = getContentHeight();

            imageMatrix = new Matrix(baseMatrix);

            // Apply pan/zoom transforms.
            imageMatrix.postScale(zoomFactor, zoomFactor);

            final float scaledImageWidth = getScaledImageWidth();
            final float scaledImageHeight = getScaledImageHeight();

            // An axis where the scaled image fits is centered and ignores the pan. Example:
            // content 400 and scaled width 300 give transX 50.
            float transX = scaledImageWidth <= contentWidth ?
                           (contentWidth - scaledImageWidth) / 2 :
                           -panX;
            float transY = scaledImageHeight <= contentHeight ?
                           (contentHeight - scaledImageHeight) / 2 :
                           -panY;
            imageMatrix.postTranslate(transX, transY);
        }

        matrixValid = true;
    }

    /**
     * Animates zoomFactor from its current value to zoom over 200 ms; any running animation is
     * cancelled first, so two never move the pan at once.
     */
    private void animateZoom(float zoom, float centerX, float centerY)
    {
        cancelZoomAnimation();

        animPivotX = centerX;
        animPivotY = centerY;

        float[] values = new float[2];
        values[0] = zoomFactor;
        values[1] = zoom;

        zoomAnimator = ValueAnimator.ofFloat(values);
        zoomAnimator.setDuration(200);
        zoomAnimator.addUpdateListener(this);
        zoomAnimator.addListener(this);
        zoomAnimator.start();
    }

    @Override
    public void onAnimationStart(Animator animation) {}

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Detaches the listeners and clears zoomAnimator once the animation finishes.
        cancelZoomAnimation();
    }

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationRepeat(Animator animation) {}

    /**
     * Each frame applies only the step from the previous zoomFactor and scales the pivot's image
     * position by that step, as zoomAt does. This keeps the pivot fixed, and the pan is clamped
     * again on every frame.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        final float newZoom = (Float)animation.getAnimatedValue();
        final float zoomDiff = newZoom / zoomFactor;

        final float centerX = panX + animPivotX;
        final float centerY = panY + animPivotY;

        final float centerZoomedX = (centerX * zoomDiff) - centerX;
        final float centerZoomedY = (centerY * zoomDiff) - centerY;

        // Apply new zoom
        zoomFactor = newZoom;
        panX = clampPanX(panX + centerZoomedX);
        panY = clampPanY(panY + centerZoomedY);
        invalidateMatrix();

        invalidate();
    }

    /**
     * A local copy is used because ValueAnimator.cancel() reports onAnimationEnd, which re-enters
     * this method and clears the field. Removing the listeners stops any further frames from
     * reaching the view.
     */
    private void cancelZoomAnimation()
    {
        if (zoomAnimator != null) {
            ValueAnimator anim = zoomAnimator;
            anim.cancel();
            anim.removeListener(this);
            anim.removeUpdateListener(this);
            zoomAnimator = null;
        }
    }

    /**
     * Converts a pan into the fraction of the scaled image width found at the content center. It
     * uses the given zoom rather than zoomFactor, so zoomAt can record an animation's target.
     * Example: pan 100, content 400, base 600 and zoom 2 give (200 + 100) / 1200 = 0.25. Returns 0
     * when there is no base size.
     */
    private float toNormalizedX(float mappedPanX, float zoom)
    {
        ensureBaseMatrix();

        // get the full image width
        float totalWidth = baseImageWidth * zoom;
        float normalX = 0.f;
        if (totalWidth > 0) {
            // center of the view in image coords
            float center = (getContentWidth() / 2) + mappedPanX;

            // get normalized pan location
            normalX = center / totalWidth;
        }
        return normalX;
    }

    /**
     * Vertical counterpart of toNormalizedX.
     */
    private float toNormalizedY(float mappedPanY, float zoom)
    {
        ensureBaseMatrix();

        // get the full image height
        float totalHeight = baseImageHeight * zoom;
        float normalY = 0.f;
        if (totalHeight > 0) {
            // center of the view in image coords
            float center = (getContentHeight() / 2) + mappedPanY;

            // get normalized pan location
            normalY = center / totalHeight;
        }
        return normalY;
    }

    /**
     * Returns the view's own copy, which zooming and panning update in place.
     */
    public CellTransform getCell()
    {
        return cell;
    }

    /**
     * Load the image. For large sizes the playable asset is resolved first.
     */
    private void loadImageIfNeeded()
    {
        // Skips while a request is in flight, or when an image is held and no reload was asked
        // for.
        if (imageRequest != null || (image != null && !needsImageLoad)) {
            return;
        }

        MediaItem mediaItem = cell != null ? cell.item : null;
        // Cleared before the null-item check, so a cell without an item does not retry on every
        // draw.
        needsImageLoad = false;
        if (mediaItem == null) {
            return;
        }

        int maxWidth = getContentWidth();
        int maxHeight = getContentHeight();

        // A cached copy of at most 512 pixels per side gives an immediate image; the full-size
        // request below still follows.
        if (image == null) {
            // see if it's in a memory cache- use that if it is
            Image maybeImage =
                ImageManager.getInstance().lookupImage(
                    mediaItem.getUrl(),
                    Math.min(maxWidth, 512),
                    Math.min(maxHeight, 512),
                    3);
            if (maybeImage != null) {
                setImage(mediaItem.getUrl(), maybeImage);
            }
        }

        // don't request again after a failed load
        if (loadFailed) {
            // Any cached image set above is kept; the failure lasts until setCell clears
            // loadFailed.
            return;
        }

        // Example: content of 1200×800 has a longer side above 1126 and takes the resolve path,
        // while 1000×1000 is requested directly.
        boolean needsResolve =                         // decide if we need to resolve
            Math.max(maxWidth, maxHeight) > 1126;

        if (needsResolve) {
            // large sizes resolve the playable asset first
            requestPlayableImage(mediaItem, maxWidth, maxHeight);
        } else {
            requestImage(mediaItem, maxWidth, maxHeight);
        }
    }

    /**
     * Resolution is asynchronous through ResolveCallback, and no imageRequest is recorded until
     * the callback issues one.
     */
    private void requestPlayableImage(MediaItem mediaItem, int maxWidth, int maxHeight)
    {
        try {
            mediaItem.resolvePlayableAsset(
                -1,
                false,
                maxWidth,
                maxHeight,
                new ResolveCallback(this, maxWidth, maxHeight, mediaItem));
        } catch (Exception e) {
            // fall back to a plain image request
            requestImage(mediaItem, maxWidth, maxHeight);
        }
    }

    /**
     * Plain request for the item's own URL; clearing useResolvedAsset tells the completion handler
     * that a failure here is final.
     */
    private void requestImage(MediaItem mediaItem, int maxWidth, int maxHeight)
    {
        ImageRequestOptions options = new ImageRequestOptions();
        options.setQuality(5);
        options.setSizeMode(0);
        options.setFitMode(1);
        options.setApplyOrientation(false); // will get the image in original orientation
        options.setCacheWrite(true);

        useResolvedAsset = false;

        imageRequest =
            ImageManager.getInstance().request(
                mediaItem.getUrl(),
                maxWidth,
                maxHeight,
                1,
                options,
                this);
    }

    /**
     * Carries the view, the requested size and the item into the asynchronous resolve result.
     */
    static class ResolveCallback implements MediaItem.MediaItemResolveListener
    {
        final int maxWidth;
        final int maxHeight;
        final MediaItem item;
        final StickeredPhotoCellView cell;

        ResolveCallback(StickeredPhotoCellView cell, int maxWidth, int maxHeight, MediaItem item)
        {
            this.cell = cell;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.item = item;
        }

        @Override
        public void mediaItemDidResolvePlayableAsset(MediaItem mediaItem,
            final MediaItem.ResolvedAsset asset, final Exception error)
        {
            // probably not on main thread, so bounce back
            cell.post(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        // On a resolve error, the item's own URL is requested instead.
                        if (error != null) {
                            // try again
                            cell.requestImage(item, maxWidth, maxHeight);
                            return;
                        }
                        // tell image service to properly load the resolved asset.
                        URL requestUrl = asset.getUrl();
                        ImageManager manager;
                        ImageRequestOptions options = new ImageRequestOptions();
                        options.setQuality(4);
                        options.setSizeMode(1);
                        options.setFitMode(0);
                        options.setApplyOrientation(false); // will get the image in original orientation
                        options.setCacheWrite(true);

                        // Marks the request as one for a resolved asset, so that completion maps
                        // it back to the item URL and a failure falls back to requestImage.
                        cell.useResolvedAsset = true;
                        manager = ImageManager.getInstance();
                        cell.imageRequest = manager.request(
                                requestUrl,
                                maxWidth,
                                maxHeight,
                                1,
                                options,
                                cell);
                    }
                });
        }
    }

    // ImageRequestListener
    @Override
    public void imageRequestDidComplete(
            final ImageRequest imageRequest,
            final Image image,
            final Throwable error)
    {
        // Completion may arrive on another thread, so all state changes happen inside the runnable
        // posted to the view's thread.
        post(
            new Runnable() {
                @Override
                public void run() {
                    StickeredPhotoCellView.this.imageRequest = null;
                    loadFailed = error != null;

                    // For a resolved asset the item URL is stored instead, because setCell
                    // compares the item's URL against imageUrl, and the asset URL would not match
                    // it.
                    if (imageRequest.isCompleted()) {
                        setImage((useResolvedAsset && cell != null && cell.item != null) ?
                                 cell.item.getUrl() : imageRequest.getUrl(), image);
                        invalidate();
                        return;
                    }

                    if (error == null) {
                        // not completed and no error: nothing to do
                        return;
                    }

                    // failure case. if the resolved asset was used, request a normal image instead
                    if (useResolvedAsset) {
                        // Uses the current content size, which may differ from the size of the
                        // failed request.
                        requestImage(cell.item, getContentWidth(), getContentHeight());
                    } else {
                        // clear the image
                        setImage(imageRequest.getUrl(), null);
                        invalidate();
                    }
                }
            });
    }

    /**
     * The new image invalidates the base, so applyCellTransform measures the new image before
     * restoring the cell's zoom and center.
     */
    private void setImage(URL url, Image image)
    {
        this.image = image;
        imageUrl = url;

        invalidateBase();
        invalidateMatrix();
        applyCellTransform();
        updateAspectRatio();
    }

    private void updateAspectRatio()
    {
        if (aspectRatioListener != null) {
            // The ratio is the view's own width over its height, not the image's, and it is
            // computed and sent only when a listener is set. Example: 400×300 gives about 1.333.
            imageAspectRatio = ((float)getWidth()) / ((float)getHeight());
            aspectRatioListener.onAspectRatioChanged(imageAspectRatio);
        }
    }

    public void releaseImageRequest()
    {
        // Cancelling marks a reload, so the next draw starts a new request; with nothing pending,
        // the method does nothing.
        if (imageRequest != null) {
            ImageManager.getInstance().cancelRequest(imageRequest);
            imageRequest = null;
            needsImageLoad = true;
        }
    }
}
