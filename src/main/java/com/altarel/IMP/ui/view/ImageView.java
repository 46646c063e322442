/*
 * Draws a bitmap inside the padded content area. The bitmap is either set directly or loaded from
 * a URL through ImageLoader. A placeholder fill and placeholder image sit under it, a surrogate
 * image replaces it after a failed load, and an optional corner badge, circular clip and border
 * are added. onDraw starts a load when a URL has no content, no pending request and no error;
 * onImageLoaded stores the result and starts a 350 ms fade run by the crossfade listeners. URL
 * content is held only through a weak reference, so a collected bitmap is requested again on a
 * later draw, and size or configuration changes drop it the same way. Content modes 0 to 11 set
 * each bitmap's scaling and anchoring in layoutBitmap.
 */
package com.altarel.IMP.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import unnamed.CrossfadeEndListener;
import unnamed.CrossfadeUpdateListener;
import unnamed.ImageCallback;
import unnamed.ImageLoader;
import unnamed.ImageRequest;

import com.altarel.util.URL;

public class ImageView
extends View
implements ImageCallback, ImageCancelable {
	private URL imageURL;
	private int maskType;
	private int borderWidth;
	private int borderColor = 0xffffffff;
	private int placeholderBackgroundColor;
	private Paint fillPaint;
	/**
	 * Of these options, only cacheEnabled is read here; loadContent passes its inverse to the
	 * loader.
	 */
	private final ImageRequestOptions requestOptions = new ImageRequestOptions();
	/**
	 * What onDraw treats as content. For setImage the strong reference in image keeps it alive; a
	 * bitmap loaded from a URL is held only here and can be collected, which makes onDraw request
	 * it again.
	 */
	private WeakReference<Bitmap> contentRef;
	/**
	 * While this is non-null, onDraw keeps the placeholder fill and image under the content.
	 * startFadeIn and setFadeAnimator are the only places that assign it.
	 */
	private ValueAnimator fadeAnimator;
	/**
	 * The keys of the outstanding load, kept so cancelImageLoad can cancel the same request. While
	 * it is set, onDraw starts no second load.
	 */
	private ImageRequest pendingRequest;
	private Bitmap image;
	/**
	 * Once set, onDraw stops requesting the URL until setImageURL or setImage clears it, and the
	 * surrogate image is drawn instead.
	 */
	private Exception loadError;
	private Bitmap placeholderImage;
	private Bitmap surrogateImage;
	private Bitmap badge;
	private Paint placeholderPaint;
	private Paint imagePaint;
	private Paint badgePaint;
	private Rect destRect;
	/**
	 * These modes hold 0 to 11, a range the setters enforce before narrowing to byte.
	 */
	private byte placeholderContentMode;
	private byte contentMode;
	private byte surrogateContentMode;
	/**
	 * Clamped to 0..255 and applied to the image and placeholder paints, not to the badge paint.
	 */
	private int imageAlpha;
	private int badgeLocation;

	public ImageView(Context context) {
		super(context);
		initialize();
	}

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * These static accessors let other classes read the alpha and paints and replace the fade
	 * animator.
	 */
	public static int alphaOf(ImageView view) {
		return view.imageAlpha;
	}

	public static ValueAnimator setFadeAnimator(ImageView view, ValueAnimator animator) {
		view.fadeAnimator = animator;
		return animator;
	}

	public static Paint imagePaintOf(ImageView view) {
		return view.imagePaint;
	}

	public static Paint placeholderPaintOf(ImageView view) {
		return view.placeholderPaint;
	}
	
	private Bitmap loadContent(URL imageUrl, int width, int height, int mode) {
		URL url = imageUrl;
		int requestHeight = -1;
		byte requestMode;
		// Modes 0 to 2 ask the loader for a bitmap sized to the content box in that mode. Any
		// other mode asks for the natural size: width and height -1, mode 0.
		switch (contentMode) {
		case 1:
		case 2:
		case 0:
			requestMode = contentMode;
			requestHeight = height;
			break;
		default:
			// other modes load the image at its own size
			width = -1;
			requestMode = 0;
			break;
		}
		
		// The request is recorded before the load, so cancelImageLoad can reach it and onDraw does
		// not start another. The bitmap returned, possibly null, is drawn now; a later result can
		// arrive through onImageLoaded, since this view is passed as the callback.
		pendingRequest = new ImageRequest(url, width, requestHeight, requestMode);
		return ImageLoader.getInstance().load(url, width, requestHeight, requestMode, !requestOptions.isCacheEnabled(), this);
	}
	
	private void drawBitmapSafe(Bitmap bitmap, float left, float top, Paint paint, Canvas canvas) {
		try {
			// Recycled bitmaps are skipped, and any exception from the draw is swallowed, so one
			// bad bitmap does not abort the rest of onDraw.
			if (!bitmap.isRecycled())
				canvas.drawBitmap(bitmap, left, top, paint);
		} catch (Exception e) { }
	}
	
	/**
	 * Sets destRect only. Without aspectFill, and for modes 3 to 11, the bitmap keeps its own
	 * size. Mode 0 stretches to the box. Mode 1 fits inside it: a 200x100 bitmap in a 100x100 box
	 * becomes 100x50, placed at top 25. Mode 2 matches the view's longer side and keeps the
	 * bitmap's ratio, so the other side can overflow: a 100x100 bitmap in a 300x200 box becomes
	 * 300x300, and its top lands at -50.
	 */
	private void layoutBitmap(Bitmap bitmap, Canvas canvas, int contentViewWidth, int contentViewHeight, int mode, boolean aspectFill) {
		int contentWidth = bitmap.getWidth();
		int contentHeight = bitmap.getHeight();
		int paddingLeft = this.getPaddingLeft();
		int paddingTop = this.getPaddingTop();
		
		if (aspectFill) {
			float contentWidthF = bitmap.getWidth();
			float contentHeightF = bitmap.getHeight();
			float scaler = contentWidthF / contentHeightF;
			
			switch(mode) {
			case 0:
				contentWidth = contentViewWidth;
				contentHeight = contentViewHeight;
				break;
			case 1:
				if ((float)contentViewWidth < (float)contentViewHeight * scaler) {
					contentWidth = contentViewWidth;
					contentHeight = (int) Math.ceil(contentWidth / scaler);
					
				} else {
					contentHeight = contentViewHeight;
					contentWidth = (int) Math.ceil(scaler * contentHeight);
				}
				break;
			case 2:
				if (contentViewWidth > contentViewHeight) {
					contentWidth = contentViewWidth;
					contentHeight = (int) Math.ceil(contentWidth / contentWidthF * contentHeightF);
				} else {
					contentHeight = contentViewHeight;
					contentWidth = (int) Math.ceil(contentWidthF * (contentHeight / contentHeightF));
				}
				break;
				
			default:
				contentWidth = bitmap.getWidth();
				contentHeight = bitmap.getHeight();
			}
		}
		
		// Anchors: 4 top centre, 5 bottom centre, 6 left middle, 7 right middle, 8 top left, 9 top
		// right, 10 bottom left, 11 bottom right; modes 0 to 3 centre. Odd differences are halved
		// with integer division, so they round toward zero.
		switch (mode) {
		case 4:
			destRect.top = paddingTop;
			destRect.left = paddingLeft + (contentViewWidth - contentWidth) / 2;
			destRect.right = destRect.left + contentWidth;
			destRect.bottom = destRect.top + contentHeight;
			break;
		case 5:
			destRect.bottom = paddingTop + contentViewHeight;
			destRect.top = destRect.bottom - contentHeight;
			destRect.left = paddingLeft + (contentViewWidth - contentWidth) / 2;
			destRect.right = destRect.left + contentWidth;
			break;
		case 6:
			destRect.top = paddingTop + (contentViewHeight - contentHeight) / 2;
			destRect.left = paddingLeft;
			destRect.bottom = destRect.top + contentHeight;
			destRect.right = destRect.left + contentWidth;
			break;
		case 7:
			destRect.top = paddingTop + (contentViewHeight - contentHeight) / 2;
			destRect.right = paddingLeft + contentViewWidth;
			destRect.left = destRect.right - contentWidth;
			destRect.bottom = destRect.top + contentHeight;
			break;
		case 8:
			destRect.top = paddingTop;
			destRect.left = paddingLeft;
			destRect.right = destRect.left + contentWidth;
			destRect.bottom = destRect.top + contentHeight;
			break;
		case 9:
			destRect.top = paddingTop;
			destRect.right = paddingLeft + contentViewWidth;
			destRect.left = destRect.right - contentWidth;
			destRect.bottom = destRect.top + contentHeight;
			break;
		case 10:
			destRect.bottom = paddingTop + contentViewHeight;
			destRect.left = paddingLeft;
			destRect.top = destRect.bottom - contentHeight;
			destRect.right = destRect.left + contentWidth;
			break;
		case 11:
			destRect.bottom = paddingTop + contentViewHeight;
			destRect.right = paddingLeft + contentViewWidth;
			destRect.top = destRect.bottom - contentHeight;
			destRect.left = destRect.right - contentWidth;
			break;
		default:
			destRect.top = paddingTop + (contentViewHeight - contentHeight) / 2;
			destRect.left = paddingLeft + (contentViewWidth - contentWidth) / 2;
			destRect.right = destRect.left + contentWidth;
			destRect.bottom = destRect.top + contentHeight;
		}
	}
	
	private void drawBitmapRectSafe(Bitmap bitmap, Rect src, Rect dst, Paint paint, Canvas canvas) {
		try {
			// A null src rect draws the whole bitmap into dst.
			if (!bitmap.isRecycled())
				canvas.drawBitmap(bitmap, src, dst, paint);
		} catch (Exception e) { }
	}

	private void initialize() {
		// The defaults are content mode 2, placeholder mode 1, surrogate mode 2 and full alpha.
		contentMode = 2;
		placeholderContentMode = 1;
		surrogateContentMode = 2;
		imageAlpha = 255;
		destRect = new Rect();
		imagePaint = new Paint(Paint.DITHER_FLAG);
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		placeholderPaint = new Paint(Paint.DITHER_FLAG);
		placeholderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		badgePaint = new Paint(Paint.DITHER_FLAG);
		badgePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.setWillNotCacheDrawing(true);
		this.setDrawingCacheEnabled(false);
	}
	
	private boolean hasContentRef() {
		// True only while the weak reference still holds a bitmap. The placeholder and surrogate
		// setters use it to skip redraws that the content would cover.
		return contentRef != null && contentRef.get() != null;
	}
	
	private void startFadeIn() {
		// The animator runs from 0 to 255 over 350 ms; its update and end listeners receive this
		// view.
		fadeAnimator = ValueAnimator.ofInt(0, 255);
		
		fadeAnimator.setDuration(350L);
		fadeAnimator.addUpdateListener(new CrossfadeUpdateListener(this));
		fadeAnimator.addListener(new CrossfadeEndListener(this));
		fadeAnimator.start();
	}
	
	private void cancelFade() {
		if (fadeAnimator != null)
			fadeAnimator.cancel();
	}
	
	private Bitmap getContentImage() {
		return contentRef != null ? contentRef.get() : null;
	}
	
	public void cancelImageLoading() {
		cancelImageLoad();
	}

	public void cancelImageLoad() {
		if (pendingRequest != null) {
			ImageRequest req = pendingRequest;
			// pendingRequest is cleared before the cancel call. The loader is given the same url,
			// width, height and mode that loadContent requested.
			pendingRequest = null;
			ImageLoader.getInstance().cancel(req.url, req.width, req.height, req.mode, false, this);
		}
	}

	@Override
	public void onImageLoaded(URL imageURL, Bitmap image, Exception error) {
		pendingRequest = null;
		// URLs are compared by string, so a late result for an earlier URL is dropped.
		// pendingRequest is cleared either way, which lets onDraw load again. A fade starts for a
		// delivered image, or for an error when a surrogate is set.
		if (this.imageURL != null && imageURL.toString().equals(this.imageURL.toString())) {
			this.contentRef = new WeakReference<Bitmap>(image);
			loadError = error;
			
			if (image != null || (loadError != null && surrogateImage != null))
				startFadeIn();
		}
	}

	public Bitmap getBadge() {
        return badge;
    }
	
	public int getBadgeLocation() {
        return badgeLocation;
    }

	public int getContentMode() {
		return contentMode;
	}

	public Bitmap getImage() {
        return image;
    }

	public int getImageAlpha() {
        return imageAlpha;
    }

	public URL getImageURL() {
		return imageURL;
	}

	public int getPlaceholderContentMode() {
        return placeholderContentMode;
    }

	public Bitmap getPlaceholderImage() {
        return placeholderImage;
    }

	public int getSurrogateContentMode() {
        return surrogateContentMode;
    }

	public Bitmap getSurrogateImage() {
        return surrogateImage;
    }

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Only URL content is dropped, so the next draw reloads it for the new size. A directly
		// set image is kept, because with no URL onDraw could not rebuild it.
		if (imageURL != null) {
			cancelImageLoad();
			contentRef = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Padding larger than the view clamps the content box to 0 rather than a negative size.
		int contentViewWidth = Math.max(this.getWidth() - this.getPaddingLeft() - this.getPaddingRight(), 0);
		int contentViewHeight = Math.max(this.getHeight() - this.getPaddingTop() - this.getPaddingBottom(), 0);
		Bitmap contentImage = getContentImage();
		// A non-null loadError stops a failed URL from being requested on every draw.
		if (imageURL != null && contentImage == null && pendingRequest == null && loadError == null) {
			contentImage = loadContent(imageURL, contentViewWidth, contentViewHeight, contentMode);
			contentRef = new WeakReference<Bitmap>(contentImage);
		}

		// The fill sits under everything while there is no content, and stays during a fade so the
		// fading image is drawn over it.
		if (placeholderBackgroundColor != 0 && (contentImage == null || fadeAnimator != null)) {
			fillPaint.setColor(placeholderBackgroundColor);
			drawPlaceholder(canvas, fillPaint, contentViewWidth, contentViewHeight, contentViewWidth, contentViewHeight);
		}

		if ((contentImage == null || fadeAnimator != null) && placeholderImage != null) {
			layoutBitmap(placeholderImage, canvas, contentViewWidth, contentViewHeight, placeholderContentMode, true);
			drawBitmapRectSafe(placeholderImage, null, destRect, placeholderPaint, canvas);
		}

		// A URL bitmap is drawn at the size it was delivered, because loadContent already asked
		// for the scaled size; only a directly set image (no URL) is scaled here.
		if (contentImage != null || (fadeAnimator != null && contentImage != null)) {
			layoutBitmap(contentImage, canvas, contentViewWidth, contentViewHeight, contentMode, imageURL == null);
			drawBitmapRectSafe(contentImage, null, destRect, imagePaint, canvas);
		}

		// The surrogate appears only after a load error and while no content bitmap is live.
		if (contentImage == null && loadError != null && surrogateImage != null) {
			layoutBitmap(surrogateImage, canvas, contentViewWidth, contentViewHeight, surrogateContentMode, true);
			drawBitmapRectSafe(surrogateImage, null, destRect, imagePaint, canvas);
		}

		if (badge != null) {
			int paddingLeft = getPaddingLeft();
			int paddingTop = getPaddingTop();
			int minX = paddingLeft;
			int minY = paddingTop;
			int imageWidth = badge.getWidth();
			int imageHeight = badge.getHeight();

			// setBadgeLocation allows only 0 to 3, so every case is covered. The badge is drawn at
			// its own size and is not scaled to the box.
			switch (badgeLocation) {
			case 0: // top left
				minY = paddingTop;
				minX = paddingLeft;
				break;
			case 3: // bottom left
				minY = paddingTop + contentViewHeight - imageHeight;
				minX = paddingLeft;
				break;
			case 1: // top right
				minX = paddingLeft + contentViewWidth - imageWidth;
				minY = paddingTop;
				break;
			case 2: // bottom right
				minX = paddingLeft + contentViewWidth - imageWidth;
				minY = paddingTop + contentViewHeight - imageHeight;
				break;
			}

			drawBitmapSafe(badge, minX, minY, badgePaint, canvas);
		}
	}

	/**
	 * Fills the placeholder background under the content area; a subclass may draw its own
	 * placeholder shapes instead.
	 */
	protected void drawPlaceholder(Canvas canvas, Paint paint, int canvasWidth, int canvasHeight, int thumbnailWidth, int thumbnailHeight) {
		// The rect passed on is the content box in view coordinates, padding included.
		drawPlaceholders(canvas, paint, getPaddingLeft(), getPaddingTop(), getPaddingLeft() + canvasWidth, getPaddingTop() + canvasHeight);
	}

	protected void drawPlaceholders(Canvas canvas, Paint paint, int left, int top, int right, int bottom) {
		canvas.drawRect(left, top, right, bottom, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		Bitmap contentImage = getContentImage();
		int imageWidth = 0;
		int imageHeight = 0;

		// Outside EXACTLY, the size is the content bitmap plus padding, at least the suggested
		// minimum, and capped by the AT_MOST size. For example, a 120 px bitmap with 8 px padding
		// on each side gives 136; with AT_MOST 100 the result is 100. Before any content exists
		// the size is padding only.
		if (widthMode != View.MeasureSpec.EXACTLY) {
			imageWidth = 0;
			if (contentImage != null)
				imageWidth += contentImage.getWidth();

			imageWidth = Math.max(imageWidth + this.getPaddingLeft() + this.getPaddingRight(), this.getSuggestedMinimumWidth());
			if (widthMode == View.MeasureSpec.AT_MOST)
				imageWidth = Math.min(imageWidth, widthSize);
		} else {
			imageWidth = widthSize;
		}

		if (heightMode != View.MeasureSpec.EXACTLY) {
			imageHeight = 0;
			if (contentImage != null)
				imageHeight += contentImage.getHeight();

			imageHeight = Math.max(imageHeight + this.getPaddingTop() + this.getPaddingBottom(), this.getSuggestedMinimumHeight());
			if (heightMode == View.MeasureSpec.AT_MOST)
				imageHeight = Math.min(imageHeight, heightSize);
		} else {
			imageHeight = heightSize;
		}

		this.setMeasuredDimension(imageWidth, imageHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Works like onConfigurationChanged: URL content is dropped and reloaded at the new size
		// on the next draw.
		if (imageURL != null) {
			cancelImageLoad();
			contentRef = null;
		}
	}

	public void setBadge(Bitmap badge) {
		if (badge != this.badge) {
			this.badge = badge;
			this.invalidate();
		}
	}

	/** Badge from a drawable resource; 0 removes the badge. */
	public void setBadge(int resId) {
		// Decodes a new bitmap on each call, so the reference check in setBadge always sees a
		// change.
		setBadge(resId == 0 ? null : BitmapFactory.decodeResource(getResources(), resId));
	}

	public void setBadgeLocation(int location) {
		if (location < 0 || location > 3)
			throw new IllegalArgumentException();

		if (location != badgeLocation) {
			badgeLocation = location;
			this.invalidate();
		}
	}

	public void setContentMode(int contentMode) {
		if (contentMode < 0 || contentMode > 11)
			throw new IllegalArgumentException();

		if (this.contentMode != contentMode) { 
			this.contentMode = (byte)contentMode;
			this.invalidate();
		}
	}

	public void setImage(Bitmap image) {
		// Passing the same instance again does nothing. Clearing the URL and the error means
		// onDraw draws this bitmap and never loads; the image field keeps it strongly reachable,
		// so the weak reference stays valid.
		if (this.image != image) {
			cancelImageLoad();
			this.image = image;
			contentRef = new WeakReference<Bitmap>(this.image);
			imageURL = null;
			loadError = null;
			cancelFade();
			this.invalidate();
		}
	}

	public void setImageAlpha(int alpha) {
		if (imageAlpha != alpha) {
			// The value is clamped to 0..255 before it reaches the paints.
			imageAlpha = Math.max(Math.min(alpha, 255), 0);
			imagePaint.setAlpha(imageAlpha);
			placeholderPaint.setAlpha(imageAlpha);
			this.invalidate();
		}
	}

	public void setImageURL(URL imageURL) {
		// URLs are compared by reference here, so an equal URL in a new object still cancels,
		// clears the content and reloads.
		if (this.imageURL != imageURL) {
			cancelImageLoad();
			this.imageURL = imageURL;
			contentRef = null;
			this.image = null;
			loadError = null;
			cancelFade();
			this.invalidate();
		}
	}

	public void setPlaceholderContentMode(int placeholderContentMode) {
		if (placeholderContentMode < 0 || placeholderContentMode > 11)
			throw new IllegalArgumentException();

		if (this.placeholderContentMode != placeholderContentMode) {
			this.placeholderContentMode = (byte) placeholderContentMode;
			this.invalidate();
		}
	}

	public void setPlaceholderImage(Bitmap image) {
		if (this.placeholderImage != image) {
			this.placeholderImage = image;

			// While a content bitmap is live the placeholder is covered, so only the field changes
			// and no redraw is requested.
			if (!hasContentRef()) {
				cancelFade();
				this.invalidate();
			}
		}
	}

	/** The placeholder from a drawable resource; 0 clears it. */
	public void setPlaceholderImage(int resId) {
		setPlaceholderImage(resId != 0 ? android.graphics.BitmapFactory.decodeResource(getResources(), resId) : null);
	}

	public void setSurrogateContentMode(int surrogateContentMode) {
		if (surrogateContentMode < 0 || surrogateContentMode > 11)
			throw new IllegalArgumentException();

		if (this.surrogateContentMode != surrogateContentMode) {
			this.surrogateContentMode = (byte)surrogateContentMode;
			this.invalidate();
		}
	}
	
	public void setSurrogateImage(Bitmap image) {
		if (this.surrogateImage != image) {
			this.surrogateImage = image;
			if (!hasContentRef()) {
				cancelFade();
				this.invalidate();
			}
		}
	}

	/**
	 * 0 draws the image as it is, 1 clips it to a circle.
	 */
	public void setMaskType(int maskType) {
		if (this.maskType != maskType) {
			this.maskType = maskType;
			invalidate();
		}
	}

	public int getMaskType() {
		return maskType;
	}

	public void setBorderWidth(int borderWidth) {
		if (this.borderWidth != borderWidth) {
			this.borderWidth = borderWidth;
			invalidate();
		}
	}

	public void setBorderColor(int color) {
		if (borderColor != color) {
			borderColor = color;
			invalidate();
		}
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	/**
	 * Colour filled under the placeholder until the image is shown; 0 for none.
	 */
	public void setPlaceholderBackgroundColor(int color) {
		if (placeholderBackgroundColor != color) {
			placeholderBackgroundColor = color;
			invalidate();
		}
	}

	public void setImageResource(int resId) {
		setImage(android.graphics.BitmapFactory.decodeResource(getResources(), resId));
	}

	@Override
	public void draw(Canvas canvas) {
		// The clip is a circle centred in the view, with a radius of half the smaller side. It
		// covers both the background and onDraw.
		if (maskType == 1 && getWidth() > 0 && getHeight() > 0) {
			android.graphics.Path circle = new android.graphics.Path();
			circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, android.graphics.Path.Direction.CW);
			int save = canvas.save();
			canvas.clipPath(circle);
			super.draw(canvas);
			canvas.restoreToCount(save);
		} else {
			super.draw(canvas);
		}
		// The border is drawn after the clip is restored. It is inset by half the stroke, so it
		// stays inside the view: for 100x80 with a 4 px border, the ring's radius is 38, which
		// reaches the 40 px clip edge.
		if (borderWidth > 0) {
			fillPaint.setColor(borderColor);
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setStrokeWidth(borderWidth);
			if (maskType == 1) {
				canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (Math.min(getWidth(), getHeight()) - borderWidth) / 2f, fillPaint);
			} else {
				canvas.drawRect(borderWidth / 2f, borderWidth / 2f, getWidth() - borderWidth / 2f, getHeight() - borderWidth / 2f, fillPaint);
			}
			// fillPaint is shared with the placeholder fill, so its style must go back to FILL.
			fillPaint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Options of this view's image loads: request flags, and whether the image caches are used.
	 */
	public static final class ImageRequestOptions {
		private int flags;
		private boolean cacheEnabled = true;

		public int getFlags() {
			return flags;
		}

		public void setFlags(int flags) {
			this.flags = flags;
		}

		public boolean isCacheEnabled() {
			return cacheEnabled;
		}

		public void setCacheEnabled(boolean cacheEnabled) {
			this.cacheEnabled = cacheEnabled;
		}
	}

	public ImageRequestOptions getImageRequestOptions() {
		return requestOptions;
	}

	public void setBorderWidthDips(float dips) {
		// Dips become pixels, rounded to the nearest; for example, 2 dips at density 2.625 give
		// 5.25 + 0.5, which truncates to 5.
		setBorderWidth((int) (dips * getResources().getDisplayMetrics().density + 0.5f));
	}
}
