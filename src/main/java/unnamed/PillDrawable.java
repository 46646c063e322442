/*
 * Fills its bounds with one anti-aliased colour as a rounded rectangle, recomputing the corner
 * radius from the current bounds on every draw so the ends stay round after a resize.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A pill: its bounds filled in one colour, with ends rounded to half the shorter side.
 */
public class PillDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public PillDrawable(int color) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas canvas) {
		rect.set(getBounds());
		// Half the shorter side: bounds of 200 by 40 give a radius of 20, so both short ends
		// become semicircles.
		float radius = Math.min(rect.width(), rect.height()) / 2f;
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the rounded corners leave the pixels outside the curve
		// uncovered.
		return PixelFormat.TRANSLUCENT;
	}
}
