/*
 * Draws a percentage label centred on top of the normal progress bar. Every constructor sets up
 * the same small black paint and the text "0%", and the setters change the text, size or colour
 * and then request a redraw.
 */
package com.altarel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.altarel.RealPlayerCloud.R;

public class ProgressBarWithText extends ProgressBar {

	private String text;
	private Paint paint;

	public ProgressBarWithText(Context context) {
		super(context);
		initPaint();
	}

	private void initPaint() {
		this.text = "0%";
		this.paint = new Paint();
		paint.setTextSize(getResources().getDimension(R.dimen.Spec6pt));
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.black));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		// Text bounds are measured from the baseline, so subtracting their centre from the view's
		// centre centres the glyphs: in a 40px-high view, bounds from -20 to 0 give centerY -10
		// and a baseline at y = 30.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(text, x, y, paint);
	}

	public void setFontSizeInSP(int SP) {
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				SP, getResources().getDisplayMetrics()));
		invalidate();
	}

	public void setText(String text) {
		// A percent sign is always appended, so "42" shows as "42%"; a null argument throws
		// NullPointerException.
		this.text = text.concat("%");
		invalidate();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public ProgressBarWithText(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	public ProgressBarWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
}
