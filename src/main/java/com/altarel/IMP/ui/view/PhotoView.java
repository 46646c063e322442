/*
 * Shows one Image's bitmap, scaled to fit or fill the padded content area, and lets the user zoom
 * and pan it. Zoom, pan, content mode and image changes only mark the transform stale.
 * updateMatrix rebuilds it lazily from the Image's base scale matrix, the zoom factor and the pan
 * offset before anything draws it or clamps against the scaled size. Touches go first to a
 * ScaleGestureDetector and then to a GestureDetector, and their callbacks share touchState so that
 * pinching and scrolling exclude each other. Animated zoom runs a ValueAnimator whose frames each
 * apply an immediate zoom around a stored focus point.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.altarel.IMP.imagemanager.Image;

import java.lang.ref.SoftReference;

public class PhotoView extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener,
GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Chosen in updateMatrix as the scale type passed to Image.getScaleMatrix for the base,
     * unzoomed scale.
     */
    public enum ContentMode {
        ASPECT_FIT,
        ASPECT_FILL
    }

    private ContentMode contentMode;
    private Image image;
    /**
     * Once setImage has run, getImage reads only this reference, and the strong field above serves
     * just to keep the referenced image from being collected while the view is not purgeable.
     */
    private SoftReference<Image> imageRef;
    protected Paint bitmapPaint;
    private Paint placeholderPaint;
    /**
     * Zoom at which the base-scaled image covers the content area in both dimensions, set only by
     * updateMatrix and used by zoomToFit.
     */
    private float fitZoomFactor;
    private float maxZoomFactor;
    private float minZoomFactor;
    private float zoomFactor;
    /**
     * Offset in scaled-image pixels of the content area's left edge within the image, ignored for
     * drawing whenever the image is no wider than the content area, since it is then centered.
     */
    private float panPositionX;
    private float panPositionY;
    /**
     * Image size after base scale and zoom, recomputed only inside updateMatrix, so readers that
     * skip updateMatrix may see a value from before the latest change.
     */
    private float scaledWidth;
    private float scaledHeight;
    protected Matrix imageMatrix;
    /**
     * False means the matrix, scaled size and fit zoom are stale, and the next updateMatrix call
     * rebuilds them.
     */
    private boolean matrixValid;
    private boolean purgeable;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private ValueAnimator zoomAnimator;
    private float animFocusX;
    private float animFocusY;

    /**
     * 0 is idle, 1 is pinch-zooming and 2 is scrolling, as set by the gesture callbacks below.
     */
    private int touchState;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // initialize fields to default state
        contentMode = ContentMode.ASPECT_FIT;
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        placeholderPaint = createPlaceholderPaint();
        placeholderPaint.setColor(0x00000000);

        imageMatrix = new Matrix();
        // Marked valid with no image, which leaves scaledWidth and scaledHeight at 0 until an
        // image is set.
        matrixValid = true;

        maxZoomFactor = 7f;
        minZoomFactor = 1f;
        zoomFactor = 1f;

        touchState = 0; // default IDLE state, neither pinching nor scrolling
        setDefaultGestureHandlingEnabled(true);

        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
    }

    //************************************
    // View method overrides
    //************************************

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Image image = getImage();
        float oldNormPanX = 0f;
        float oldNormPanY = 0f;
        boolean isImageAndMatrixValid = image != null && matrixValid;

        if (isImageAndMatrixValid)
        {
            // Records which fraction of the scaled image lies under the old view center, for
            // example pan 100, old width 400 and scaled width 1000 give (100 + 200) / 1000 = 0.3.
            // This is only read while the matrix is valid, so that scaledWidth still matches the
            // old size.
            oldNormPanX = (panPositionX + oldw / 2) / scaledWidth;
            oldNormPanY = (panPositionY + oldh / 2) / scaledHeight;
        }

        invalidateMatrix();
        super.onSizeChanged(w, h, oldw, oldh);

        // realign image to maintain pan position: set position that produces
        // the same normalized pan position as before
        if (isImageAndMatrixValid)
        {
            // update matrix before trying to change pan position
            updateMatrix();

            // Puts the same fraction under the new center, for example 0.3 with a new scaled width
            // of 1500 and a width of 600 gives 450 - 300 = 150, which is then clamped.
            setPanPosition(
                    oldNormPanX * scaledWidth - w / 2,
                    oldNormPanY * scaledHeight - h / 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();

        Bitmap bitmap = getBitmapForDrawing();
        if (bitmap != null)
        {
            // Brings the matrix up to date with any pending zoom, pan or size change before it is
            // handed to drawBitmap.
            updateMatrix();
            drawBitmap(canvas, bitmapPaint, imageMatrix, left, top, right, bottom, bitmap);
        }
        else
        {
            drawPlaceholder(canvas, placeholderPaint, left, top, right, bottom);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // With default gesture handling disabled, the event is not consumed, so it can reach other
        // handlers.
        if (gestureDetector == null)
            return false;

        // The scale detector runs first so that onScaleBegin can switch touchState to pinching
        // before onScroll sees the same event and ignores it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a finger ends only a scroll. A pinch is ended by onScaleEnd, while a
                // cancel resets either state.
                if (touchState == 2)
                    touchState = 0;
                break;

            case MotionEvent.ACTION_CANCEL:
                touchState = 0;
                break;

            default:
                break;
        }

        return true;
    }

    //************************************
    // Non-public methods
    //************************************

    private float clampPanX(float positionX)
    {
        // Clamps to the range 0 to scaledWidth minus the visible width. The upper check runs last,
        // so an image narrower than the view gets a negative result, for example a scaled width of
        // 300 in a 500 view gives -200, which updateMatrix overrides by centering.
        if (positionX < 0)
            positionX = 0;

        float visibleWidth = getContentWidth();
        float maxXOffset = scaledWidth - visibleWidth;

        if (positionX + visibleWidth > scaledWidth)
            positionX = maxXOffset;

        return positionX;
    }

    private float clampPanY(float positionY)
    {
        if (positionY < 0)
            positionY = 0;

        float visibleHeight = getContentHeight();
        float maxYOffset = scaledHeight - visibleHeight;

        if (positionY + visibleHeight > scaledHeight)
            positionY = maxYOffset;

        return positionY;
    }

    private void cancelZoomAnimation()
    {
        if (zoomAnimator != null)
        {
            // The field is cleared before cancel() because ValueAnimator.cancel calls
            // onAnimationEnd, which calls back here. With the field already null, that nested call
            // does nothing.
            ValueAnimator animator = zoomAnimator;
            zoomAnimator = null;
            animator.cancel();
            animator.removeListener(this);
            animator.removeUpdateListener(this);
        }
    }

    /**
     * Overridable hook that returns a transparent filled paint. The constructor then sets its
     * color again.
     */
    protected Paint createPlaceholderPaint()
    {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x00000000);
        return paint;
    }

    protected void drawBitmap(Canvas canvas, Paint paint, Matrix transform, int left, int top, int right, int bottom, Bitmap bitmap)
    {
        // The transform already includes the padding offset, so this default draws from the matrix
        // alone, and the bounds are passed for overriding subclasses.
        canvas.drawBitmap(bitmap, transform, paint);
    }

    protected void drawPlaceholder(Canvas canvas, Paint paint, int left, int top, int right, int bottom)
    {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    protected Bitmap getBitmapForDrawing()
    {
        Image image = getImage();
        // Returns null when the image is unset, its soft reference was cleared, it has no bitmap,
        // or the bitmap was recycled, and any of these makes onDraw fall back to the placeholder.
        Bitmap bitmap = (image != null) ? image.getBitmap() : null;

        // verify that bitmap is not recycled; this is rechecked each
        // time the bitmap is retrieved
        return (bitmap != null && !bitmap.isRecycled()) ? bitmap : null;
    }

    protected int getContentHeight()
    {
        return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
    }

    protected int getContentWidth()
    {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    private void invalidateMatrix()
    {
        matrixValid = false;
    }

    protected void updateMatrix()
    {
        if (!matrixValid)
        {
            Image image = getImage();

            imageMatrix.reset();
            scaledWidth = 0f;
            scaledHeight = 0f;

            if (image != null)
            {
                int viewWidth = getContentWidth();
                int viewHeight = getContentHeight();

                // 1 = aspect fit, 2 = aspect fill
                int scaleType = (contentMode == ContentMode.ASPECT_FIT) ? 1 : 2;

                // The base matrix maps raw image pixels to the fit or fill size, and zoom and pan
                // are composed after it.
                imageMatrix = image.getScaleMatrix(viewWidth, viewHeight, scaleType);

                RectF imageBounds = new RectF(0, 0, image.getRawWidth(), image.getRawHeight());

                // Mapping the raw bounds through the base matrix gives the unzoomed on-screen size
                // w by h.
                imageMatrix.mapRect(imageBounds);
                float w = imageBounds.width();
                float h = imageBounds.height();

                // For example, a 1000x500 view with a 1000x400 base-scaled image gives max(1,
                // 1.25) = 1.25, which is enough zoom to remove the empty bands.
                fitZoomFactor = Math.max(viewWidth / w, viewHeight / h);

                scaledWidth = w * zoomFactor;
                scaledHeight = h * zoomFactor;

                // Post-applied, so the zoom multiplies the base scale about the origin before the
                // translation is added.
                imageMatrix.postScale(zoomFactor, zoomFactor);

                float dx;
                float dy;

                // center image horizontally if visible width is greater
                // than scaled width
                if (scaledWidth <= viewWidth)
                    dx = (viewWidth - scaledWidth) / 2f;
                else // offset image by horizontal pan position
                    dx = -panPositionX;

                // center image vertically if visible height is greater
                // than scaled height
                if (scaledHeight <= viewHeight)
                    dy = (viewHeight - scaledHeight) / 2f;
                else // offset image by vertical pan position
                    dy = -panPositionY;

                // Padding is added last, so pan and centering are measured inside the content
                // area.
                imageMatrix.postTranslate(dx + getPaddingLeft(), dy + getPaddingTop());
            }

            matrixValid = true;
        }
    }

    //************************************
    // Public properties
    //************************************

    public boolean canScrollHorizontally(MotionEvent e, float distanceX, float distanceY)
    {
        updateMatrix();
        // Tests whether moving the pan by minus distanceX would change it in that direction after
        // clamping. For example, pan 0 with a distanceX of 10 clamps -10 back to 0, so the result
        // is false.
        float newPanX = clampPanX(panPositionX - distanceX);
        return (distanceX >= 0) ? (newPanX < panPositionX) : (newPanX > panPositionX);
    }

    public boolean canScrollVertically(MotionEvent e, float distanceX, float distanceY)
    {
        updateMatrix();
        float newPanY = clampPanY(panPositionY - distanceY);
        return (distanceY >= 0) ? (newPanY < panPositionY) : (newPanY > panPositionY);
    }

    public ContentMode getContentMode()
    {
        return contentMode;
    }

    public void setContentMode(ContentMode value)
    {
        if (value != contentMode)
        {
            contentMode = value;
            invalidateMatrix();
            invalidate();
        }
    }

    public Image getImage()
    {
        return (imageRef != null) ? imageRef.get() : image;
    }

    public void setImage(Image value)
    {
        if (getImage() != value)
        {
            // Compared by identity. Pan is reset to the top-left, but zoom is kept across images.
            imageRef = new SoftReference<>(value);
            // While purgeable, only the soft reference holds the image, so the garbage collector
            // may clear it and getImage then returns null.
            if (!purgeable)
                image = value;

            panPositionX = 0f;
            panPositionY = 0f;

            invalidateMatrix();
            invalidate();
        }
    }

    public boolean hasHorizontalOverflow()
    {
        updateMatrix();
        int viewWidth = getContentWidth();
        return scaledWidth > viewWidth;
    }

    public boolean hasVerticalOverflow()
    {
        updateMatrix();
        int viewHeight = getContentHeight();
        return scaledHeight > viewHeight;
    }

    public float getMaxPanPositionX()
    {
        // Floored at 0, so an image no larger than the content area gives 0.
        return Math.max(scaledWidth - getContentWidth(), 0);
    }

    public float getMaxPanPositionY()
    {
        return Math.max(scaledHeight - getContentHeight(), 0);
    }

    public float getMaxZoomFactor()
    {
        return maxZoomFactor;
    }

    public void setMaxZoomFactor(float value)
    {
        // Not checked against minZoomFactor. A current zoom above the new limit is pulled down
        // immediately, without animation, around the content center.
        maxZoomFactor = value;

        if (zoomFactor > maxZoomFactor)
        {
            setZoomFactor(maxZoomFactor);
        }
    }

    public float getMinZoomFactor()
    {
        return minZoomFactor;
    }

    public void setMinZoomFactor(float value)
    {
        minZoomFactor = value;

        if (zoomFactor < minZoomFactor)
        {
            setZoomFactor(minZoomFactor);
        }
    }

    public float getNormalizedPanPositionX()
    {
        updateMatrix();
        // Fraction of the scaled width under the content center, for example pan 200, width 400
        // and scaled width 1000 give 0.4, and it is 0 when there is no scaled image.
        return (scaledWidth > 0) ? (panPositionX + getContentWidth() / 2) / scaledWidth : 0f;
    }

    public float getNormalizedPanPositionY()
    {
        updateMatrix();
        return (scaledHeight > 0) ? (panPositionY + getContentHeight() / 2) / scaledHeight : 0f;
    }

    public float getPanPositionX()
    {
        return panPositionX;
    }

    public float getPanPositionY()
    {
        return panPositionY;
    }

    public int getPlaceholderColor()
    {
        return placeholderPaint.getColor();
    }

    public void setPlaceholderColor(int value)
    {
        if (value != placeholderPaint.getColor())
        {
            placeholderPaint.setColor(value);
            invalidate();
        }
    }

    public void setPurgeable(boolean value)
    {
        if (purgeable != value)
        {
            purgeable = value;

            // Dropping purgeability re-pins whatever the soft reference still holds, which is null
            // if it has already been cleared.
            if (purgeable)
                image = null;
            else
                image = getImage();
        }
    }

    public float getZoomFactor()
    {
        return zoomFactor;
    }

    public void setZoomFactor(float value)
    {
        setZoomFactorAround(value, false);
    }

    //************************************
    // Public methods
    //************************************

    public void setDefaultGestureHandlingEnabled(boolean enable)
    {
        if (enable)
        {
            gestureDetector = new GestureDetector(getContext(), this);
            // Long press is disabled. Quick scale, the double-tap-and-drag gesture, is disabled so
            // that a double tap reaches onDoubleTap.
            gestureDetector.setIsLongpressEnabled(false);
            scaleDetector = new ScaleGestureDetector(getContext(), this);
            scaleDetector.setQuickScaleEnabled(false);
        }
        else
        {
            // Both detectors are cleared together, so onTouchEvent's null check on gestureDetector
            // also covers scaleDetector.
            gestureDetector = null;
            scaleDetector = null;
        }
    }

    public boolean setPanPosition(float x, float y)
    {
        // Rebuilds first so that clamping uses the scaled size for the current zoom. The return
        // value tells whether the pan actually moved.
        updateMatrix();

        float newPanX = clampPanX(x);
        float panY = clampPanY(y);

        if (newPanX != panPositionX || panY != panPositionY)
        {
            panPositionX = newPanX;
            panPositionY = panY;
            invalidateMatrix();
            invalidate();
            return true;
        }

        return false;
    }

    public void setZoomFactorAround(float value, boolean animate)
    {
        // Focus is half the content size, in integer pixels, measured from the content area's
        // origin.
        setZoomFactorAround(value, getContentWidth() / 2, getContentHeight() / 2, animate);
    }

    public void setZoomFactorAround(float newValue, float viewFocusX, float viewFocusY, boolean animate)
    {
        // If minZoomFactor exceeds maxZoomFactor, the outer min makes the maximum win.
        newValue = Math.min(maxZoomFactor, Math.max(minZoomFactor, newValue));

        if (zoomFactor != newValue)
        {
            if (animate)
            {
                animateZoom(newValue, viewFocusX, viewFocusY);
            }
            else
            {
                // Keeps the image point under the focus fixed. For example, zooming from 1 to 2
                // with pan 0 and focus 200 moves image point 200 to 400, so the pan becomes 200
                // and the point stays 200 pixels into the view.
                float scaleFactor = newValue / zoomFactor;
                float imageFocusX = panPositionX + viewFocusX;
                float imageFocusY = panPositionY + viewFocusY;

                zoomFactor = newValue;
                invalidateMatrix();
                // Rebuilt before panning so that setPanPosition clamps against the new scaled size
                // instead of the old one.
                updateMatrix();

                float panX = panPositionX + (imageFocusX * scaleFactor - imageFocusX);
                float panY = panPositionY + (imageFocusY * scaleFactor - imageFocusY);

                setPanPosition(panX, panY);
                invalidateMatrix();
                invalidate();
            }
        }
    }

    private void animateZoom(float zoomFactor, float viewFocusX, float viewFocusY)
    {
        cancelZoomAnimation();

        animFocusX = viewFocusX;
        animFocusY = viewFocusY;

        // The parameter shadows the field, so this.zoomFactor is the current zoom that the
        // animation starts from.
        zoomAnimator = ValueAnimator.ofFloat(this.zoomFactor, zoomFactor);
        zoomAnimator.setDuration(200);
        zoomAnimator.addUpdateListener(this);
        zoomAnimator.addListener(this);
        zoomAnimator.start();
    }

    public void zoomToFit(boolean animate)
    {
        // Uses the value computed at the last matrix rebuild, clamped to the zoom limits. Before
        // any rebuild it is 0, so it clamps to the minimum.
        setZoomFactorAround(fitZoomFactor, animate);
    }

    public void resetZoom(boolean animate)
    {
        setZoomFactorAround(getMinZoomFactor(), animate);
    }

    //************************************
    // ValueAnimator.AnimatorUpdateListener methods
    //************************************

        public void onAnimationUpdate(ValueAnimator animation)
    {
        // ValueAnimator.ofFloat yields boxed Floats. Each frame applies an immediate zoom, so the
        // pan correction uses the ratio from the previous frame's zoom to this one.
        float zoomFactor = (Float)animation.getAnimatedValue();
        setZoomFactorAround(zoomFactor, animFocusX, animFocusY, false);
    }

    //************************************
    // Animator.AnimatorListener methods
    //************************************

    public void onAnimationCancel(Animator animation)
    {
    }

    public void onAnimationEnd(Animator animation)
    {
        // Releases the animator after a natural finish. When the end comes from
        // cancelZoomAnimation itself, the field is already null and this call does nothing.
        cancelZoomAnimation();
    }

    public void onAnimationRepeat(Animator animation)
    {
    }

    public void onAnimationStart(Animator animation)
    {
    }

    //************************************
    // GestureDetector.OnGestureListener methods
    //************************************

    public boolean onDown(MotionEvent e)
    {
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    public void onLongPress(MotionEvent e)
    {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Scrolling is ignored while pinching. Otherwise, any scroll marks the scrolling state
        // until the finger lifts.
        if (touchState == 1)
            return false;

        touchState = 2; // scrolling
        // GestureDetector distances are the previous position minus the current one, so adding
        // them makes the image follow the finger.
        return setPanPosition(panPositionX + distanceX, panPositionY + distanceY);
    }

    public void onShowPress(MotionEvent e)
    {

    }

    public boolean onSingleTapUp(MotionEvent e)
    {
        return true;
    }

    //************************************
    // GestureDetector.OnDoubleTapListener methods
    //************************************

    public boolean onDoubleTap(MotionEvent e)
    {
        float minZoom = getMinZoomFactor();
        // Float tolerance for being at the minimum zoom. A double tap there animates to the fit
        // zoom, and anywhere else it animates back to the minimum.
        if (Math.abs(getZoomFactor() - minZoom) < 0.001)
            zoomToFit(true);
        else
            resetZoom(true);

        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // Reported only once a double tap is ruled out, so click listeners do not fire on the
        // first tap of a double tap.
        return performClick();
    }

    //************************************
    // ScaleGestureDetector.OnScaleGestureListener methods
    //************************************

    public boolean onScale(ScaleGestureDetector detector)
    {
        if (touchState == 1)
        {
            float factor = detector.getScaleFactor();
            // getScaleFactor is the change since the last handled event. Returning true lets the
            // detector restart its baseline, so multiplying it into the current zoom compounds
            // correctly.
            setZoomFactorAround(zoomFactor * factor, detector.getFocusX(), detector.getFocusY(), false);
            return true;
        }

        return false;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // A pinch may take over from a scroll in progress. Returning false when already pinching
        // declines a second start.
        if (touchState == 0 || touchState == 2)
        {
            touchState = 1; // pinch-zooming
            return true;
        }

        return false;
    }

    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (touchState == 1)
            touchState = 0;
    }

}
