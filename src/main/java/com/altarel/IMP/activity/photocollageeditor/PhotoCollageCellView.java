/*
 * Displays one collage cell's image, zoomed and panned inside the padded content area, and writes
 * zoom and pan changes back into its own CellSpec. setCell records what changed; the next onDraw
 * calls requestImage, which shows any cached thumbnail and then submits a request, directly or
 * through asset resolution for large cells. Completions are posted to the UI thread and go through
 * setImage, which reapplies the cell's transform. Pan is held in scaled-image pixels, while the
 * cell stores it normalized as the content centre over the scaled image size, and the base and
 * draw matrices are rebuilt lazily behind valid flags.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

public final class PhotoCollageCellView extends View
        implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, ImageRequestListener {

    // max pixel size of a cached image looked up before a request is submitted
    private static final int MAX_IMAGESIZE = 512;
    /**
     * A cell whose larger content side exceeds this resolves a playable asset first instead of
     * requesting the item URL directly.
     */
    private static final int MAX_ACTUAL_IMAGESIZE = 1126;

    /**
     * Built in setCell from the argument; zoomAt and setPanPosition write zoom and normalized pan
     * into it.
     */
    private CellSpec cell;

    /**
     * Set by loadImage and AssetLoadRunnable and cleared when a completion is handled; while
     * non-null, requestImage submits nothing.
     */
    ImageRequest pendingRequest;

    /**
     * True after setCell changed the content URL; it lets requestImage replace an existing image
     * and makes setCell hold off applyCellTransform.
     */
    private boolean pendingLoad;

    /**
     * True when the pending request came from AssetLoadRunnable; a failure then retries through
     * loadImage instead of clearing the image.
     */
    boolean assetResolved;

    /**
     * Set when a completion carries an error; requestImage then submits nothing until setCell
     * clears it.
     */
    private boolean loadFailed;

    /**
     * URL of the shown image, compared in setCell to decide whether contents changed.
     */
    private URL imageUrl;

    private Image image;

    /**
     * Image-to-view transform, rebuilt by updateDrawMatrix only while matrixValid is false.
     */
    private Matrix drawMatrix;

    private boolean matrixValid;

    /**
     * Image scaled into the content area at zoom 1; baseWidth and baseHeight are its mapped size.
     */
    private Matrix baseMatrix;

    private float baseWidth;

    private float baseHeight;

    /**
     * Zoom at which the base image just covers both content sides; used by fitToView.
     */
    private float fitZoom;

    private boolean baseValid;

    private float zoomFactor;

    private float cornerRadius;

    private Paint bitmapPaint;

    private ValueAnimator zoomAnimator;

    /**
     * Focus of the running zoom animation in content coordinates.
     */
    private float animFocusX;

    private float animFocusY;

    /**
     * How far the scaled image's left edge sits left of the content origin when the image
     * overflows that axis.
     */
    private float panPositionX;

    private float panPositionY;

    /**
     * Rounded-corner mask, built lazily in onDraw and dropped on size or radius changes.
     */
    private Bitmap cornerMask;

    private Paint borderPaint;

    private int dropFillColor;

    private int dropStrokeColor;

    private Paint maskPaint;

    private DrawMode drawMode;

    /**
     * Never changed after construction, so the mask is drawn unscaled at the view origin.
     */
    private Matrix maskMatrix;

    public PhotoCollageCellView(Context context) {
        this(context, null);
    }

    /**
     * Called from every onDraw, so it must return quickly once a request is pending or the image
     * is current.
     */
    private void requestImage() {
        // don't allow a new request if a request is pending, we already have an image,
        // and the content URL has not changed
        if (this.pendingRequest != null || (this.image != null && !this.pendingLoad)) {
            return;
        }

        MediaItem item = (this.cell != null) ? this.cell.item : null;
        // pendingLoad is consumed here even when there is no item to load.
        this.pendingLoad = false;

        if (item != null) {
            int width = getContentWidth();
            int height = getContentHeight();
            if (this.image == null) {
                // Lookup is capped per side; a 900x600 content area looks for a 512x512 cached
                // image.
                Image cached = ImageManager.getInstance().findCachedImage(item.getUrl(), Math.min(width, MAX_IMAGESIZE),
                        Math.min(height, MAX_IMAGESIZE), 3);
                if (cached != null) {
                    // if we have a cached image, show it until the real request completes
                    setImage(item.getUrl(), cached);
                }
            }

            if (!loadFailed) {
                // only try multiple thumbnail sizes if the resolution is beyond something reasonable.
                boolean doMultisize = Math.max(width, height) > MAX_ACTUAL_IMAGESIZE;
                // A 1200x800 area takes the asset path; 1126x1126 requests the item URL directly.
                if (doMultisize) {
                    loadPlayableAsset(item, width, height);
                } else {
                    loadImage(item, width, height);
                }
            }
        }
    }

    /**
     * Fits the raw image into the content area with getScaleMatrix and measures the mapped
     * rectangle. fitZoom takes the larger ratio so the image covers both sides: a 400x200 base in
     * a 400x400 area gives max(1, 2) = 2. With no image the sizes stay 0 and the cache is still
     * marked valid.
     */
    private void computeBaseImage() {
        if (this.baseValid)
            return;

        this.baseWidth = 0;
        this.baseHeight = 0;
        if (this.image != null) {
            final int contentWidth = getContentWidth();
            final int contentHeight = getContentHeight();

            this.baseMatrix = this.image.getScaleMatrix(contentWidth, contentHeight, 2);
            RectF imageRect = new RectF(0, 0, this.image.getRawWidth(), this.image.getRawHeight());
            this.baseMatrix.mapRect(imageRect);

            this.baseWidth = imageRect.width();
            this.baseHeight = imageRect.height();
            this.fitZoom = Math.max(contentWidth / this.baseWidth, contentHeight / this.baseHeight);
        }

        this.baseValid = true;
    }

    /**
     * Applies the base matrix, then zoom, then translation: an axis that fits is centred, an
     * overflowing axis is shifted by minus its pan. A zoomed width of 300 in 400 translates by 50;
     * width 600 with panPositionX 100 translates by -100.
     */
    private void updateDrawMatrix() {
        if (this.matrixValid)
            return;

        computeBaseImage();
        // With no image the reset leaves an identity matrix.
        this.drawMatrix.reset();

        if (this.image != null) {
            final int contentWidth = getContentWidth();
            final int contentHeight = getContentHeight();

            // A fresh copy per rebuild, so postScale and postTranslate never alter baseMatrix.
            this.drawMatrix = new Matrix(this.baseMatrix);
            this.drawMatrix.postScale(this.zoomFactor, this.zoomFactor);

            float imageWidth = this.baseWidth * this.zoomFactor;
            float imageHeight = this.baseHeight * this.zoomFactor;
            float centeredTranslationX = (imageWidth <= contentWidth) ? (contentWidth - imageWidth) / 2
                    : -this.panPositionX;
            float centeredTranslationY = (imageHeight <= contentHeight) ? (contentHeight - imageHeight) / 2
                    : -this.panPositionY;
            this.drawMatrix.postTranslate(centeredTranslationX, centeredTranslationY);
        }

        this.matrixValid = true;
    }

    private int getContentHeight() {
        // Padding larger than the view gives 0 rather than a negative size.
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    private int getContentWidth() {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    private float getScaledImageHeight() {
        // Refreshes the base first, so the result follows the current image and content size.
        computeBaseImage();

        return this.baseHeight * this.zoomFactor;
    }

    private float getScaledImageWidth() {
        computeBaseImage();

        return this.baseWidth * this.zoomFactor;
    }

    private void invalidateBase() {
        this.baseValid = false;
    }

    private void invalidateDrawMatrix() {
        this.matrixValid = false;
    }

    public PhotoCollageCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both caches start valid with an identity base and zero size, so nothing is computed before
     * an image arrives.
     */
    @SuppressWarnings("deprecation")
    public PhotoCollageCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.drawMatrix = new Matrix();
        this.matrixValid = true;

        this.baseMatrix = new Matrix();
        this.baseWidth = 0;
        this.baseHeight = 0;
        this.fitZoom = 1.0f;
        this.baseValid = true;

        this.zoomFactor = 1.0f;

        final Resources resources = getResources();
        // The dashed stroke is 2 points converted for the display, with dashes and gaps 1.2 times
        // that width.
        final float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 2.0f,
                resources.getDisplayMetrics());
        final float dashLength = 1.2f * borderWidth;

        this.borderPaint = new Paint(Paint.DITHER_FLAG);
        this.borderPaint.setStrokeWidth(borderWidth);
        this.borderPaint.setPathEffect(new DashPathEffect(new float[] {dashLength, dashLength}, 0));

        this.dropFillColor = Color.argb(127, 0, 0, 0);
        this.dropStrokeColor = resources.getColor(R.color.accent_on_dark);

        this.maskPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        this.maskMatrix = new Matrix();

        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
        // A hardware layer of its own means the DST_IN corner mask in onDraw combines with this
        // view's pixels only.
        setLayerType(View.LAYER_TYPE_HARDWARE, this.borderPaint);
    }

    /**
     * The resolve result arrives later through AssetResolveListener and then AssetLoadRunnable on
     * the UI thread; only an exception thrown here falls back at once.
     */
    private void loadPlayableAsset(MediaItem item, final int width, final int height) {
        try {
            item.resolvePlayableAsset(-1, false,
                    width, height,
                    new AssetResolveListener(this, width, height, item));
        } catch (Exception e) {
            // if resolving fails, fall back to the default image
            loadImage(item, width, height);
        }
    }

    /**
     * Sets zoom from the cell and rescales pan around the content centre, then replaces pan with
     * the cell's normalized centre. With panX 0.5, a scaled width of 1000 and a content width of
     * 400, pan becomes 0.5 * 1000 - 200 = 300.
     */
    private void applyCellTransform() {
        // The cell zoom is clamped to 1..4, so 6 becomes 4; with no cell the zoom returns to 1.
        final float desiredZoom = (this.cell != null) ? Math.min(4.0f, Math.max(1.0f, this.cell.zoom)) : 1.0f;

        final float focusX = getContentWidth() / 2;
        final float focusY = getContentHeight() / 2;

        // we first need to adjust the pan position for the zoom change
        final float zoomFactor = (this.cell != null) ? (this.cell.zoom / this.zoomFactor) : 1.0f;

        float positionX = this.panPositionX + focusX;
        float positionY = this.panPositionY + focusY;

        // set the temporary zoom factor to do the necessary recalculations
        this.zoomFactor = desiredZoom;
        invalidateDrawMatrix();
        updateDrawMatrix();

        positionX = clampPanX(this.panPositionX + (positionX * zoomFactor - positionX));
        positionY = clampPanY(this.panPositionY + (positionY * zoomFactor - positionY));

        this.panPositionX = positionX;
        this.panPositionY = positionY;
        invalidateDrawMatrix();

        updateDrawMatrix();

        float offsetX = (this.cell != null) ? this.cell.panX : 0;
        float offsetY = (this.cell != null) ? this.cell.panY : 0;

        float panPositionX = clampPanX(offsetX * getScaledImageWidth() - getContentWidth() / 2);
        float panPositionY = clampPanY(offsetY * getScaledImageHeight() - getContentHeight() / 2);

        this.panPositionX = panPositionX;
        this.panPositionY = panPositionY;
        // Left stale so the next draw rebuilds the matrix with the final pan.
        invalidateDrawMatrix();
    }

    /**
     * Floors pan at 0, then caps it at scaled width minus content width. When the image is
     * narrower the cap is negative and wins: scaled 300 in content 400 gives -100, and
     * updateDrawMatrix then centres that axis and ignores pan.
     */
    private float clampPanX(float panPositionX) {
        panPositionX = (panPositionX < 0) ? 0 : panPositionX;

        final int contentWidth = getContentWidth();
        final float scaledWidth = getScaledImageWidth();
        panPositionX = (contentWidth + panPositionX > scaledWidth) ? scaledWidth - contentWidth : panPositionX;

        return panPositionX;
    }

    private float clampPanY(float panPositionY) {
        panPositionY = (panPositionY < 0) ? 0 : panPositionY;

        final int contentHeight = getContentHeight();
        final float scaledHeight = getScaledImageHeight();
        panPositionY = (contentHeight + panPositionY > scaledHeight) ? scaledHeight - contentHeight : panPositionY;

        return panPositionY;
    }

    protected Bitmap getBitmapForDrawing() {
        // EMPTY mode hides the image even when one is loaded.
        if (this.drawMode == DrawMode.EMPTY || this.image == null)
            return null;

        Bitmap result = this.image.getBitmap();

        // A recycled bitmap counts as absent, so onDraw draws nothing rather than drawing it.
        return ((result != null) && !result.isRecycled()) ? result : null;
    }

    public CellSpec getCell() {
        return this.cell;
    }

    Image getImage() {
        return this.image;
    }

    /**
     * Scaled size minus the content size, never below 0.
     */
    public float getMaxPanPositionX() {
        return Math.max(getScaledImageWidth() - getContentWidth(), 0);
    }

    public float getMaxPanPositionY() {
        return Math.max(getScaledImageHeight() - getContentHeight(), 0);
    }

    public float getPanPositionX() {
        return this.panPositionX;
    }

    public float getPanPositionY() {
        return this.panPositionY;
    }

    public float getZoomFactor() {
        return this.zoomFactor;
    }

    @Override
    public void imageRequestDidComplete(final ImageRequest request, final Image image, final Throwable error) {
        // Handling is posted to the view's thread, where onDraw reads the same fields.
        post(new Runnable() {

            @Override
            public void run() {
                PhotoCollageCellView.this.pendingRequest = null;
                // Set before the branches, so after any error requestImage stops submitting until
                // setCell resets it.
                PhotoCollageCellView.this.loadFailed = (error != null);

                if (request.isCompleted()) {
                    PhotoCollageCellView.this.setImage(request.getUrl(), image);
                    invalidate();
                } else if (error != null) {
                    if (PhotoCollageCellView.this.assetResolved) {
                        // loading the resolved asset failed, fall back to the default image
                        loadImage(PhotoCollageCellView.this.cell.item, getContentWidth(), getContentHeight());
                    } else {
                        PhotoCollageCellView.this.setImage(request.getUrl(), null);
                        invalidate();
                    }
                }
            }
        });
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Detaches and clears the finished animator so the next zoom starts with a new one.
        cancelZoomAnimation();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Each frame rescales pan around the animation focus by new zoom over old zoom, then clamps. A
     * point at pan plus focus of 300 going from zoom 1 to 1.5 moves pan by 300 * 1.5 - 300 = 150.
     * The cell already holds the target values set by zoomAt.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float zoom = ((Float) animation.getAnimatedValue()).floatValue();
        final float factor = zoom / this.zoomFactor;

        float positionX = this.panPositionX + this.animFocusX;
        float positionY = this.panPositionY + this.animFocusY;

        this.zoomFactor = zoom;
        this.panPositionX = clampPanX(this.panPositionX + (positionX * factor - positionX));
        this.panPositionY = clampPanY(this.panPositionY + (positionY * factor - positionY));

        invalidateDrawMatrix();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelImageRequest();
        cancelZoomAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * Nothing is drawn or loaded while the content area is empty, which defers loading until the
     * view has a size. Otherwise it starts loading, draws the bitmap through the draw matrix,
     * masks the corners with DST_IN and in DROP_TARGET mode adds a translucent fill and a dashed
     * accent outline.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = Math.max(getWidth() - getPaddingRight(), left);
        final int bottom = Math.max(getHeight() - getPaddingBottom(), top);
        final int width = right - left;
        final int height = bottom - top;

        if (width == 0 || height == 0)
            return;

        requestImage();

        Bitmap bitmap = getBitmapForDrawing();

        if (bitmap != null) {
            updateDrawMatrix();

            if (this.cornerMask == null && this.cornerRadius > 0) {
                this.cornerMask = CollageRenderUtil.createCornerMask(width, height, this.cornerRadius);
            }

            canvas.drawBitmap(bitmap, this.drawMatrix, this.bitmapPaint);

            if (this.cornerMask != null) {
                canvas.drawBitmap(this.cornerMask, this.maskMatrix, this.maskPaint);
            }

            if (this.drawMode == DrawMode.DROP_TARGET) {
                RectF rect = new RectF(left, top, right, bottom);
                // Insetting by half the stroke keeps the whole outline inside the content
                // rectangle.
                final float inset = this.borderPaint.getStrokeWidth() / 2.0f;
                rect.inset(inset, inset);

                // One paint serves both passes, so its style and color are reset before each.
                this.borderPaint.setStyle(Paint.Style.FILL);
                this.borderPaint.setColor(this.dropFillColor);

                if (this.cornerMask != null) {
                    canvas.drawRoundRect(rect, this.cornerRadius, this.cornerRadius, this.borderPaint);
                } else {
                    canvas.drawRect(rect, this.borderPaint);
                }

                this.borderPaint.setStyle(Paint.Style.STROKE);
                this.borderPaint.setColor(this.dropStrokeColor);

                if (this.cornerMask != null) {
                    canvas.drawRoundRect(rect, this.cornerRadius, this.cornerRadius, this.borderPaint);
                } else {
                    canvas.drawRect(rect, this.borderPaint);
                }
            }
        }
    }

    /**
     * Keeps the normalized point at the content centre across a resize: it is measured against the
     * old size and old base, then reapplied after the base is rebuilt. Pan 300, old width 400 and
     * scaled width 1000 give 0.5; with a new scaled width of 1200 and w 600, pan becomes 0.5 *
     * 1200 - 300 = 300.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The mask's size follows the view size, so it is rebuilt at the next draw.
        this.cornerMask = null;

        boolean hadImage = false;
        float normalizedX = 0;
        float normalizedY = 0;

        // remember the normalized center of the current pan position
        if (this.image != null && this.baseValid) {
            final int contentWidth = oldw;
            final int contentHeight = oldh;

            hadImage = true;
            normalizedX = (this.panPositionX + contentWidth / 2) / getScaledImageWidth();
            normalizedY = (this.panPositionY + contentHeight / 2) / getScaledImageHeight();
        }

        // invalidate the base image to force recalculations with the new content size
        invalidateBase();
        invalidateDrawMatrix();

        super.onSizeChanged(w, h, oldw, oldh);

        if (hadImage) {
            updateDrawMatrix();

            setPanPosition(normalizedX * getScaledImageWidth() - w / 2, normalizedY * getScaledImageHeight() - h / 2);
        }
    }

    /**
     * Compares the new spec's URL and transform with the current ones and returns early when
     * neither changed. A URL change cancels any pending request and sets pendingLoad, leaving the
     * load to requestImage at the next onDraw. The transform then waits until setImage applies it
     * with the new image.
     */
    public void setCell(CellSpec cell) {
        boolean contentsChanged = false, transformChanged = false;

        // if both the current cell and the argument are null, there is nothing to do
        if (this.cell != null || cell != null) {
            URL newUrl = null;

            if ((cell != null) && (cell.item != null)) {
                newUrl = cell.item.getUrl();
            }

            if (newUrl == null) {
                // new content is null
                contentsChanged = this.imageUrl != null;
            } else if (newUrl.equals(this.imageUrl)) {
                // new content matches old content
                contentsChanged = false;
            } else {
                contentsChanged = (this.imageUrl == null) || !(this.imageUrl.equals(newUrl));
            }
        }

        // check for a transformation change
        if (this.cell != null || cell != null) {
            final float newZoom = (cell != null) ? cell.zoom : 1.0f;
            final float newPanX = (cell != null) ? cell.panX : 0;
            final float newPanY = (cell != null) ? cell.panY : 0;

            final float oldZoom = (this.cell != null) ? this.cell.zoom : 1.0f;
            final float oldPanX = (this.cell != null) ? this.cell.panX : 0;
            final float oldPanY = (this.cell != null) ? this.cell.panY : 0;

            // The non-short-circuit | evaluates all three comparisons; any one differing counts as
            // a change.
            transformChanged = oldZoom != newZoom | oldPanX != newPanX | oldPanY != newPanY;
        }

        // Cleared on every call, even when nothing changed, so a failed load may be retried.
        this.loadFailed = false;
        if (!contentsChanged && !transformChanged)
            return;

        if (cell != null) {
            this.cell = new CellSpec(cell);
        } else {
            this.cell = null;
            // imageUrl is kept, so setting a cell with that same URL later counts as no content
            // change.
            this.image = null;
        }

        // ensure that, if EMPTY is active, it will be properly visible
        if (this.drawMode == DrawMode.EMPTY && this.image != null) {
            this.image = null;
        }

        if (contentsChanged) {
            if (this.pendingRequest != null) {
                cancelImageRequest();
            }
            this.pendingLoad = true;
        }

        // While a new image is pending the transform waits; setImage applies it when the image
        // arrives.
        if (transformChanged && !this.pendingLoad) {
            applyCellTransform();
        }
        invalidate();
    }

    /**
     * Used for cached thumbnails, completed requests and failures with a null image. Every call
     * rebuilds both caches, so an image replacing a thumbnail shows the same normalized view.
     */
    private void setImage(URL url, Image image) {
        this.image = image;
        this.imageUrl = url;

        invalidateBase();
        invalidateDrawMatrix();

        // apply the transform after every image load.
        applyCellTransform();
    }

    /**
     * A negative radius is stored as 0, which turns the mask off in onDraw; the cached mask is
     * dropped so it is rebuilt at the new radius.
     */
    public void setCornerRadius(float radius) {
        if (this.cornerRadius != radius) {
            this.cornerRadius = Math.max(radius, 0);
            this.cornerMask = null;
            invalidate();
        }
    }

    /**
     * EMPTY takes effect at the next draw through getBitmapForDrawing, and setCell also drops the
     * image while EMPTY is active.
     */
    public void setDrawMode(DrawMode drawMode) {
        if (this.drawMode != drawMode) {
            this.drawMode = drawMode;

            invalidate();
        }
    }

    // zooms around the center of the content
    public void setZoom(float zoom, boolean animated) {
        zoomAt(zoom, getContentWidth() / 2, getContentHeight() / 2, animated);
    }

    public void setZoomFactor(float zoom) {
        setZoom(zoom, false);
    }

    /**
     * Any running animation is cancelled first, so only one animator drives zoomFactor; it runs
     * 200 ms from the current zoom to the target.
     */
    private void animateZoom(float zoom, float focusX, float focusY) {
        cancelZoomAnimation();

        this.animFocusX = focusX;
        this.animFocusY = focusY;

        this.zoomAnimator = ValueAnimator.ofFloat(this.zoomFactor, zoom);
        this.zoomAnimator.setDuration(200);
        this.zoomAnimator.addUpdateListener(this);
        this.zoomAnimator.addListener(this);
        this.zoomAnimator.start();
    }

    private void cancelZoomAnimation() {
        if (this.zoomAnimator != null) {
            // Listeners are removed before cancel, so the cancel does not re-enter onAnimationEnd
            // and this method.
            this.zoomAnimator.removeListener(this);
            this.zoomAnimator.removeUpdateListener(this);
            this.zoomAnimator.cancel();
            this.zoomAnimator = null;
        }
    }

    public void fitToView(boolean animated) {
        // fitZoom is as current as the last computeBaseImage, and zoomAt clamps it into 1..4.
        setZoom(this.fitZoom, animated);
    }

    /**
     * Keeps the image point under the focus fixed: pan moves by that point's offset times (factor
     * - 1). Pan 100, focus 200, zoom 1 to 2 gives an offset of 300 and pan 400 before clamping.
     * The cell must be non-null whenever the zoom actually changes.
     */
    public void zoomAt(float zoom, float focusX, float focusY, boolean animated) {
        // clamp the zoom level to reasonable values
        zoom = Math.min(4.0f, Math.max(1.0f, zoom));

        final float oldZoom = this.zoomFactor;
        final float factor = zoom / oldZoom;

        float positionX = this.panPositionX + focusX;
        float positionY = this.panPositionY + focusY;

        float offsetX = positionX * factor - positionX;
        float offsetY = positionY * factor - positionY;

        // Equal zooms, including a request clamped to the current value, change nothing.
        if (oldZoom != zoom) {
            if (animated) {
                // if we animate the content, we have to reach a valid state now, not during the
                // animation
                positionX = clampPanX(this.panPositionX + offsetX);
                positionY = clampPanY(this.panPositionY + offsetY);

                // store the target zoom and pan in the cell right away
                this.cell.zoom = zoom;
                this.cell.panX = normalizePanX(positionX, zoom);
                this.cell.panY = normalizePanY(positionY, zoom);

                animateZoom(zoom, focusX, focusY);
            } else {
                this.zoomFactor = zoom;
                this.panPositionX = clampPanX(this.panPositionX + offsetX);
                this.panPositionY = clampPanY(this.panPositionY + offsetY);

                this.cell.zoom = zoom;
                this.cell.panX = normalizePanX(this.panPositionX, this.zoomFactor);
                this.cell.panY = normalizePanY(this.panPositionY, this.zoomFactor);

                invalidateDrawMatrix();
                invalidate();
            }
        }
    }

    /**
     * Inverse of the pan formula in applyCellTransform, at the given zoom rather than the current
     * one: pan 300, content 400 and scaled width 1000 give (300 + 200) / 1000 = 0.5. A zero width
     * with no image returns 0 instead of dividing by zero.
     */
    private float normalizePanX(float panPositionX, float zoomFactor) {
        computeBaseImage();

        final float scaledWidth = this.baseWidth * zoomFactor;
        float pan = 0;
        if (scaledWidth > 0) {
            pan = (panPositionX + getContentWidth() / 2) / scaledWidth;
        }

        return pan;
    }

    private float normalizePanY(float panPositionY, float zoomFactor) {
        computeBaseImage();

        final float scaledHeight = this.baseHeight * zoomFactor;
        float pan = 0;
        if (scaledHeight > 0) {
            pan = (panPositionY + getContentHeight() / 2) / scaledHeight;
        }

        return pan;
    }

    /**
     * Clamps both axes; only a real change updates the view, stores normalized pan in the cell,
     * which must then be non-null, and returns true. False means the clamped position equals the
     * current one, as for a drag past an edge.
     */
    public boolean setPanPosition(float panPositionX, float panPositionY) {
        panPositionX = clampPanX(panPositionX);
        panPositionY = clampPanY(panPositionY);

        if (panPositionX != this.panPositionX || panPositionY != this.panPositionY) {
            this.panPositionX = panPositionX;
            this.panPositionY = panPositionY;

            this.cell.panX = normalizePanX(this.panPositionX, this.zoomFactor);
            this.cell.panY = normalizePanY(this.panPositionY, this.zoomFactor);

            invalidateDrawMatrix();
            invalidate();

            return true;
        }

        return false;
    }

    public void cancelImageRequest() {
        if (this.pendingRequest != null) {
            ImageManager.getInstance().cancelRequest(this.pendingRequest);
        }
    }

    /**
     * Requests the item's own URL at the given size. Clearing assetResolved means a failure clears
     * the image instead of retrying, which stops the retry chain from imageRequestDidComplete.
     */
    void loadImage(MediaItem item, int width, int height) {
        ImageRequestOptions options = new ImageRequestOptions();
        options.setQuality(5);
        options.setSizeMode(0);
        options.setFitMode(1);
        options.setApplyOrientation(false);
        options.setCacheWrite(true);

        this.assetResolved = false;
        this.pendingRequest = ImageManager.getInstance().submitRequest(item.getUrl(),
                width,
                height,
                2, options, this);
    }

    /**
     * NORMAL draws the image, EMPTY hides it, and DROP_TARGET draws it with a translucent fill and
     * a dashed outline.
     */
    public enum DrawMode {
        NORMAL,
        EMPTY,
        DROP_TARGET
    }
}
