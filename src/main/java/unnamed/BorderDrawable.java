/*
 * Draws a rounded rectangle filled with one anti-aliased paint and then outlined with a second,
 * both on the same rectangle. The rectangle is the current bounds shrunk by half the stroke width.
 * Alpha and colour filter changes go to both paints and trigger a redraw.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded rectangle filled in one colour and outlined in another; the outline lies inside the
 * bounds.
 */
public class BorderDrawable extends Drawable {

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float cornerRadius;
	private final float strokeWidth;

	public BorderDrawable(int fillColor, int borderColor, int cornerRadius, float strokeWidth) {
		this.cornerRadius = cornerRadius;
		this.strokeWidth = strokeWidth;

		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Paint.Style.FILL);
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(strokeWidth);
	}

	@Override
	public void draw(Canvas canvas) {
		rect.set(getBounds());
		// A stroke is centred on its path, so insetting by half its width keeps the outline inside
		// the bounds: with strokeWidth 4 the rect shrinks by 2 on each side.
		float inset = strokeWidth / 2f;
		rect.inset(inset, inset);
		// The fill is drawn first so the outline paints over the fill's edge.
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		fillPaint.setAlpha(alpha);
		borderPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		fillPaint.setColorFilter(colorFilter);
		borderPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// TRANSLUCENT is reported whatever the colours are.
		return PixelFormat.TRANSLUCENT;
	}
}
