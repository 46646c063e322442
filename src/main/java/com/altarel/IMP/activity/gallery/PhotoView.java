/*
 * A custom View that draws one Image's bitmap inside the padded content area and lets the user
 * pinch-zoom, double-tap-zoom and drag-pan it. Touch events go to a ScaleGestureDetector and a
 * GestureDetector. Pinches and double taps change mZoomFactor through setZoomFactor, and drags
 * move the pan offset through setPanPosition. A small gesture state keeps pinching and scrolling
 * from running together. Zoom and pan become one image-to-view Matrix lazily: every change only
 * marks the transform cache invalid, and validateTransformCache rebuilds it before drawing or
 * before any query that needs the scaled image size.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.altarel.IMP.imagemanager.Image;

import java.lang.ref.WeakReference;

public class PhotoView extends View implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener,
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{
	/**
	 * ZOOMING is entered when a pinch begins and blocks scrolling until onScaleEnd; SCROLLING is
	 * entered by onScroll and a pinch may take over from it.
	 */
	private final static int GESTURE_NONE = 0;
	private final static int GESTURE_ZOOMING = 1;
	private final static int GESTURE_SCROLLING = 2;

    private static final long SCALE_ANIMATION_DURATION = 300;

	/**
	 * Zoom factors multiply the base size produced by Image.getScaleMatrix, so 1.0 shows the image
	 * at that base fit.
	 */
	private final static float MIN_SCALE_FACTOR = 1.0f;
	private final static float MAX_SCALE_FACTOR = 7.0f;

    /**
     * Cleared by every zoom, pan, image or size change; mImageToView, mScaledImageWidth,
     * mScaledImageHeight and mAspectFillScaleFactor are only current after validateTransformCache
     * has run.
     */
    private boolean mIsTransformCacheValid;

    /**
     * Strong reference, set only while the view is not purgeable; mWeakImageRef is set by every
     * setImage call and getImage reads it first.
     */
    private Image mImage;
    private WeakReference<Image> mWeakImageRef;
    private boolean mIsPurgeable;
    private Paint mBitmapPaint;
    private Matrix mImageToView;

    private int mGestureState;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    private float mMinZoomFactor;
    private float mMaxZoomFactor;
    private float mZoomFactor;
    /**
     * Zoom factor at which the base image covers the content area in both axes; it stays 0 until
     * the cache is first validated with an image.
     */
    private float mAspectFillScaleFactor;
    /**
     * Image size in view pixels at the current zoom, used as the upper bound when clamping the pan
     * position.
     */
    private float mScaledImageWidth;
    private float mScaledImageHeight;
    /**
     * Offset of the content area's left and top edges into the scaled image, in pixels.
     */
    private float mPanPositionX;
    private float mPanPositionY;

    /**
     * Pivot held for the whole zoom animation so that every frame zooms around the same content
     * point.
     */
    private float mZoomPivotX;
    private float mZoomPivotY;
    private ValueAnimator mZoomAnimator;

    public PhotoView(Context context) {
        super(context);
        init();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {
        Context context = getContext();

        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        mImageToView = new Matrix();
        mIsTransformCacheValid = true;

        mMinZoomFactor = MIN_SCALE_FACTOR;
        mMaxZoomFactor = MAX_SCALE_FACTOR;
        mZoomFactor = 1.0f;

        mGestureState = GESTURE_NONE;
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(false);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        disableQuickScale();

        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
    }

    public Image getImage()
    {
        // Before the first setImage both references are null; when purgeable, this can return null
        // once the image has been collected.
        return (mWeakImageRef != null) ? mWeakImageRef.get() : mImage;
    }

    public void setImage(Image image)
    {
        // An identity check, so setting the same image again keeps the current zoom and pan.
        if (getImage() == image)
            return ;

        mWeakImageRef = new WeakReference<Image>(image);
        if (!mIsPurgeable)
            mImage = image;

        // A new image starts at the top-left, but mZoomFactor is carried over from the previous
        // image.
        mPanPositionX = 0;
        mPanPositionY = 0;

        invalidateTransformCache();
        invalidate();
    }

    public boolean isPurgeable()
    {
        return mIsPurgeable;
    }

    public void setPurgeable(boolean purgeable)
    {
        if (mIsPurgeable == purgeable)
            return ;

        mIsPurgeable = purgeable;
        // Going purgeable drops the strong reference so the image can be collected; going back
        // re-pins whatever the weak reference still holds, which may be null.
        mImage = mIsPurgeable ? null : getImage();
    }

	public float getMinZoomFactor()
    {
		return mMinZoomFactor;
	}

    public void setMinZoomFactor(float minZoomFactor)
    {
        mMinZoomFactor = minZoomFactor;
        if (mZoomFactor < mMinZoomFactor)
            setZoomFactor(mMinZoomFactor);
    }

	public float getMaxZoomFactor()
    {
		return mMaxZoomFactor;
	}

    public void setMaxZoomFactor(float maxZoomFactor)
    {
        mMaxZoomFactor = maxZoomFactor;
        if (mZoomFactor > mMaxZoomFactor)
            setZoomFactor(mMaxZoomFactor);
    }

	public float getZoomFactor()
    {
		return mZoomFactor;
	}

	public void setZoomFactor(float zoomFactor)
    {
		setZoomFactor(zoomFactor, false);
	}

	public void setZoomFactor(float zoomFactor, boolean animate)
    {
		setZoomFactor(zoomFactor, getContentWidth() / 2, getContentHeight() / 2, animate);
	}

	public void setZoomFactor(float zoomFactor, float zoomPivotX, float zoomPivotY, boolean animate)
    {
        // The clamp comes before the equality test, so asking for 10 with a maximum of 7 while
        // already at 7 changes nothing.
        zoomFactor = Math.min(mMaxZoomFactor, Math.max(mMinZoomFactor, zoomFactor));
        if (mZoomFactor == zoomFactor)
            return ;

		if (animate)
        {
            startZoomAnimation(zoomFactor, zoomPivotX, zoomPivotY);
		}
		else
        {
            // Keeps the content point under the pivot fixed: zooming 1 to 2 with pan 0 and pivot
            // 100 gives an offset of 100*2-100=100, so the new pan is 100 and that point stays at
            // x=100.
            float scaleChange = zoomFactor / mZoomFactor;

            float contentPivotX = mPanPositionX + zoomPivotX;
            float contentPivotY = mPanPositionY + zoomPivotY;

            float contentPivotOffsetX = contentPivotX * scaleChange - contentPivotX;
            float contentPivotOffsetY = contentPivotY * scaleChange - contentPivotY;

            mZoomFactor = zoomFactor;
            invalidateTransformCache();

            //  Validate local caches to consider the new zoom level. This updates mScaledImageWidth
            //  and mScaledImageHeight which are required by setPanPosition().
            validateTransformCache();

            // setPanPosition clamps against the new scaled size computed just above.
            setPanPosition(mPanPositionX + contentPivotOffsetX, mPanPositionY + contentPivotOffsetY);

            //  Invalidate the cache because mImageToView wasn't updated by setPanPosition().
            invalidateTransformCache();
            invalidate();
		}
	}

	public void zoomToFit(boolean animate)
    {
		// With the default minimum of 1.0 this returns to the base fit.
		setZoomFactor(getMinZoomFactor(), animate);
	}

	public void zoomToFill(boolean animate)
    {
		// Before any validation this factor is 0, which setZoomFactor's clamp raises to the
		// minimum zoom.
		setZoomFactor(mAspectFillScaleFactor, animate);
	}

	public boolean isScrollableHorizontally()
    {
        // Validated first so the scaled width reflects the current zoom and image.
        validateTransformCache();
		return mScaledImageWidth > getContentWidth();
	}

	public boolean isScrollableVertically()
    {
        validateTransformCache();
		return mScaledImageHeight > getContentHeight();
	}

	/**
	 * Returns true only if subtracting distanceX from the pan position, after clamping, actually
	 * moves it the matching way; at an edge or when the image fits, it returns false.
	 */
	public boolean canScrollHorizontally(MotionEvent e, float distanceX, float distanceY)
    {
        validateTransformCache();
        float newPanPositionX = getClampedPanPositionX(mPanPositionX - distanceX);
		return (distanceX >= 0) ? (newPanPositionX < mPanPositionX) : (newPanPositionX > mPanPositionX);
	}

	public boolean canScrollVertically(MotionEvent e, float distanceX, float distanceY)
    {
        validateTransformCache();
        float newPanPositionY = getClampedPanPositionY(mPanPositionY - distanceY);
		return (distanceY >= 0) ? (newPanPositionY < mPanPositionY) : (newPanPositionY > mPanPositionY);
	}

	private int getContentWidth()
    {
		// Padding larger than the view yields 0 rather than a negative width.
		return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
	}

	private int getContentHeight()
    {
		return Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
	}

    private void invalidateTransformCache()
    {
        mIsTransformCacheValid = false;
    }

	private void validateTransformCache()
    {
        if (mIsTransformCacheValid)
            return ;

		Image image = getImage();

        // With no image the matrix stays identity and both scaled sizes stay 0.
        mImageToView.reset();
        mScaledImageWidth = 0.0f;
        mScaledImageHeight = 0.0f;

        if (image != null)
        {
            int contentWidth = getContentWidth();
            int contentHeight = getContentHeight();

            //  Base transform of the image into the content area.
            mImageToView = image.getScaleMatrix(contentWidth, contentHeight, 1);

            //  Map the image bounds using mImageToView to determine the "displayed" image size.
            //  Since that's the base size in this coordinate system, mZoomFactor is a multiple
            //  of that rectangle.
            RectF imageBounds = new RectF(0.0f, 0.0f, image.getRawWidth(), image.getRawHeight());
            mImageToView.mapRect(imageBounds);

            float baseImageWidth = imageBounds.width();
            float baseImageHeight = imageBounds.height();

            // Example: a 1000x500 content area and a 1000x400 base image give max(1, 1.25)=1.25,
            // the zoom at which the height fills the area.
            mAspectFillScaleFactor = Math.max(contentWidth / baseImageWidth, contentHeight / baseImageHeight);
            mScaledImageWidth = baseImageWidth * mZoomFactor;
            mScaledImageHeight = baseImageHeight * mZoomFactor;

            mImageToView.postScale(mZoomFactor, mZoomFactor);

            // An axis smaller than the content is centred and its pan ignored: a scaled width of
            // 800 in 1000 gives a translation of 100. A larger axis is shifted left by the pan.
            float xTranslate = (mScaledImageWidth <= contentWidth) ? (contentWidth - mScaledImageWidth) / 2 : -mPanPositionX;
            float yTranslate = (mScaledImageHeight <= contentHeight) ? (contentHeight - mScaledImageHeight) / 2 : -mPanPositionY;

            // Padding is added last so that pan values stay relative to the content area.
            mImageToView.postTranslate(xTranslate + getPaddingLeft(), yTranslate + getPaddingTop());
        }

        mIsTransformCacheValid = true;

    }

	/**
	 * Returns whether the pan changed; only a change invalidates the cache and redraws.
	 */
	private boolean setPanPosition(float x, float y)
    {
		float clampedX = getClampedPanPositionX(x);
		float clampedY = getClampedPanPositionY(y);

		if (clampedX == mPanPositionX && clampedY == mPanPositionY)
        {
			return false;
		}

		mPanPositionX = clampedX;
		mPanPositionY = clampedY;

        invalidateTransformCache();
        invalidate();

		return true;
	}

	private float getClampedPanPositionX(float x)
    {
		// Clamps to 0 first, then to scaledWidth-contentWidth. When the image is narrower than the
		// content the result is negative (800 in 1000 gives -200), which validateTransformCache
		// ignores because it centres that axis.
		x = (x < 0) ? 0 : x;
		int contentWidth = getContentWidth();
		x = (contentWidth + x > mScaledImageWidth) ? mScaledImageWidth - contentWidth : x;

		return x;
	}

	private float getClampedPanPositionY(float y)
    {
		y = (y < 0) ? 0 : y;
		int contentHeight = getContentHeight();
		y = (contentHeight + y > mScaledImageHeight) ? mScaledImageHeight - contentHeight : y;

		return y;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Image image = getImage();

        // The ratio is only meaningful while the cache still matches the pan and old size. It
        // records which fraction of the image sat at the centre of the old view.
        boolean shouldRestorePanningRatio = (image != null && mIsTransformCacheValid);
        float panningRatioX = 0;
        float panningRatioY = 0;

		if (shouldRestorePanningRatio)
        {
            // Example: pan 500, oldw 400 and scaled width 2000 give a ratio of 0.35; a new width
            // of 800 with a scaled width of 4000 restores a pan of 1400-400=1000 before clamping.
            panningRatioX = (mPanPositionX + (oldw / 2)) / mScaledImageWidth;
            panningRatioY = (mPanPositionY + (oldh / 2)) / mScaledImageHeight;
		}

        invalidateTransformCache();
		super.onSizeChanged(w, h, oldw, oldh);

		if (shouldRestorePanningRatio)
        {
            // Recomputes the scaled size for the new dimensions so setPanPosition clamps against
            // them.
            validateTransformCache();
			setPanPosition(mScaledImageWidth * panningRatioX - (w / 2), mScaledImageHeight * panningRatioY - (h / 2));
		}
	}

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        Image image = getImage();
        if (image != null)
        {
            Bitmap bitmap = image.getBitmap();

            // State changes only flag the cache, so the matrix is rebuilt here just before it is
            // used.
            validateTransformCache();
            canvas.drawBitmap(bitmap, mImageToView, mBitmapPaint);
        }
    }

	private void cancelZoomAnimation()
    {
		if (mZoomAnimator != null)
        {
            ValueAnimator animator = mZoomAnimator;
			animator.cancel();
			// Detaching the listeners stops any later frame from reaching setZoomFactor.
			animator.removeListener(this);
			animator.removeUpdateListener(this);
			mZoomAnimator = null;
		}
	}

    private void startZoomAnimation(float newZoomFactor, float zoomPivotX, float zoomPivotY)
    {
        // Only one zoom animation runs at a time; a new one starts from the current, possibly
        // mid-animation, zoom factor.
        cancelZoomAnimation();

        mZoomPivotX = zoomPivotX;
        mZoomPivotY = zoomPivotY;

        mZoomAnimator = ValueAnimator.ofFloat(mZoomFactor, newZoomFactor);
        mZoomAnimator.setDuration(SCALE_ANIMATION_DURATION);
        mZoomAnimator.addUpdateListener(this);
        mZoomAnimator.addListener(this);
        mZoomAnimator.start();
    }

    @Override
	public void onAnimationCancel(Animator animation)
    {
	}

    @Override
	public void onAnimationEnd(Animator animation) {
		// Detaches the listeners and drops the reference once the animation finishes.
		cancelZoomAnimation();
	}

    @Override
	public void onAnimationRepeat(Animator animation)
    {
	}

    @Override
	public void onAnimationStart(Animator animation)
    {
	}

    @Override
	public void onAnimationUpdate(ValueAnimator animation)
    {
		// Each frame goes through the non-animated path, so the pan is recomputed around the
		// stored pivot and clamped again.
		setZoomFactor(((Float)animation.getAnimatedValue()).floatValue(), mZoomPivotX, mZoomPivotY, false);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees each event first, so onScaleBegin can set ZOOMING before
        // onScroll runs for the same event.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_CANCEL:
                mGestureState = GESTURE_NONE;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only scrolling ends here; the zooming state is cleared by onScaleEnd instead.
                if (mGestureState == GESTURE_SCROLLING)
                 mGestureState = GESTURE_NONE;
                break;

            default:
                break;
        }

		// Always consuming the event keeps both detectors receiving the full gesture stream.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e)
    {
		// GestureDetector only reports later scroll and tap callbacks for a gesture whose down
		// event returned true.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
    {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
		if (mGestureState == GESTURE_ZOOMING) {
			return false;
        }


        mGestureState = GESTURE_SCROLLING;
		// GestureDetector reports distance as previous minus current position, so adding it moves
		// the image with the finger.
		return setPanPosition(mPanPositionX + distanceX, mPanPositionY + distanceY);
	}

	@Override
	public void onShowPress(MotionEvent e)
    {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
    {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
    {
		float minZoomFactor = getMinZoomFactor();
		// The tolerance absorbs float error: at the minimum zoom a double tap zooms to fill, and
		// at any other zoom it returns to fit.
		if (Math.abs(getZoomFactor() - minZoomFactor) < 0.001)
        {
			zoomToFill(true);
		}
		else
        {
			zoomToFit(true);
		}

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
    {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
    {
		// A confirmed single tap, one not followed by a second tap, is routed to performClick so
		// click listeners fire.
		return performClick();
	}

    @TargetApi(19)
    private void disableQuickScale()
    {
		// Turning off quick scale (double-tap-and-drag zoom) leaves the double tap to
		// onDoubleTap's fit/fill toggle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mScaleGestureDetector.setQuickScaleEnabled(false);
		}
	}

	@Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // A pinch can start from idle or take over a scroll, but not start while a zoom is already
        // in progress.
        if (mGestureState != GESTURE_NONE && mGestureState != GESTURE_SCROLLING)
            return false;

        mGestureState = GESTURE_ZOOMING;
        return true;
    }

	@Override
    public boolean onScale(ScaleGestureDetector detector)
    {
		if (mGestureState != GESTURE_ZOOMING)
			return false;

		// The detector's factor is relative to the previous scale event, so it multiplies the
		// current zoom and pivots at the fingers' focus point.
		setZoomFactor(mZoomFactor * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
		return true;
	}

	@Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (mGestureState == GESTURE_ZOOMING)
            mGestureState = GESTURE_NONE;
	}

}
