/*
 * Draws one time value as minutes:seconds, right-aligned, from a microsecond count. Its measured
 * width comes from the length of the formatted maximum time, measured as a run of 'X' characters
 * so the width doesn't shift as digits change. setMaxTime triggers a re-measure, while
 * setCurrentTime only clears the cached text and redraws. An optional drawable is painted behind
 * the text area only, and text size and color can come from styled attributes.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

import com.altarel.RealPlayerCloud.R;

public final class MediaTimeView extends View {
	private TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
	private Drawable background;
	private Rect textBounds;
	
	private long currentTime;
	/**
	 * In microseconds. The default formats as "60:00", so the view reserves five character widths
	 * until setMaxTime is called.
	 */
	private long maxTime = 3600000000L;
	
	private float textWidth;
	private String timeText;
	/**
	 * Reused by onMeasure to build the placeholder string without a new buffer on each pass.
	 */
	private StringBuffer measureBuffer;
	
	public MediaTimeView(Context context) {
		this(context, null);
	}
	
	public MediaTimeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MediaTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		textPaint.setColor(0xFF000000);
		textBounds = new Rect();
		measureBuffer = new StringBuffer(16);

		if (attrs != null) {
			TypedArray a;
			
			a = context.obtainStyledAttributes(attrs, R.styleable.MediaTimeView);

			try {
				// Styleable index 1 supplies the text size and index 0 the color, each falling
				// back to the paint's current value.
				textPaint.setTextSize(a.getDimensionPixelSize(1, (int) textPaint.getTextSize()));
				textPaint.setColor(a.getColor(0, textPaint.getColor()));
			} finally {
				a.recycle();
			}
		}
	}
	
	/**
	 * Truncates to whole seconds and leaves minutes unbounded. For example, 125,900,000 becomes
	 * 125 s, shown as "2:05", and 3,600,000,000 becomes "60:00". Locale.US keeps ASCII digits.
	 */
	private String formatTime(long timeUs) {
		long timeSeconds;
		long minutes;
		long seconds;
		
		timeSeconds = timeUs / 1000000L;
		minutes = timeSeconds / 60;
		seconds = timeSeconds % 60;
		
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
	
	public long getCurrentTime() {
		return currentTime;
	}
	
	public long getMaxTime() {
		return maxTime;
	}
	
	public int getTextColor() {
		return textPaint.getColor();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int paddingLeft;
		int paddingRight;
		int paddingWidth;
		int width;
		int height;
		
		// timeText is null after construction and after each change in setCurrentTime, so
		// formatting and measuring run once per new value.
		if (timeText == null) {
			timeText = formatTime(currentTime);
			textPaint.getTextBounds(timeText, 0, timeText.length(), textBounds);
			textWidth = textBounds.width();
		}
		
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		paddingWidth = (int) (paddingLeft + textWidth + paddingRight);
		width = getWidth();
		height = getHeight();
		
		if (background != null) {
			// The background covers only a right-aligned box as wide as the text plus both side
			// paddings, at full height.
			background.setBounds(width - paddingWidth, 0, width, height);
			background.draw(canvas);
		}
		
		// x right-aligns the text against the right padding; y is the baseline, placed at the
		// bottom padding.
		canvas.drawText(
				timeText,
				width - paddingRight - textWidth,
				height - getPaddingBottom(),
				textPaint);
	}
	
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
	    super.onInitializeAccessibilityEvent(event);
	    event.setClassName(MediaTimeView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
	    super.onInitializeAccessibilityNodeInfo(info);
	    info.setClassName(MediaTimeView.class.getName());
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Drawing is anchored to the right edge, so a size change needs a redraw.
		if (changed) {
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		String maxTimeText;
		int length;
		int width;
		int height;
		
		// Only the maximum's character count matters here; currentTime never changes the measured
		// size.
		maxTimeText = formatTime(maxTime);
		length = maxTimeText.length();
		measureBuffer.setLength(0);
		
		for (int i = 0; i < length; ++i) {
			measureBuffer.append('X');
		}
		
		textPaint.getTextBounds(measureBuffer.toString(), 0, length, textBounds);
		width = getPaddingLeft() + textBounds.width() + getPaddingRight();
		height = getPaddingTop() + textBounds.height() + getPaddingBottom();
		setMeasuredDimension(
				resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	public void setBackground(Drawable background) {
		setBackgroundDrawable(background);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
		invalidate();
	}
	
	public void setCurrentTime(long currentTime) {
		if (this.currentTime != currentTime) {
			this.currentTime = currentTime;
			timeText = null;
			invalidate();
		}
	}
	
	public void setMaxTime(long maxTime) {
		if (this.maxTime != maxTime) {
			// Negative values are clamped to 0, which formats as "0:00" and measures four
			// placeholder characters.
			this.maxTime = Math.max(maxTime, 0);
			requestLayout();
		}
	}
	
	/**
	 * A new color doesn't change text width, so a redraw is enough without a re-measure.
	 */
	public void setTextColor(int textColor) {
		textPaint.setColor(textColor);
		invalidate();
	}
}
