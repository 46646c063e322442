/*
 * Blends each crossfade frame. The animated integer is treated as a 0–255 level: the image paint
 * gets that share of the view's alpha and the placeholder paint gets the rest, and then the view
 * redraws. For example, animated 64 with view alpha 200 gives the image 50 and the placeholder
 * 149.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.altarel.IMP.ui.view.ImageView;

public class CrossfadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	public CrossfadeUpdateListener(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		int alpha = (Integer) animation.getAnimatedValue();

		ImageView.imagePaintOf(this.imageView).setAlpha(alpha * ImageView.alphaOf(this.imageView) / 255);
		ImageView.placeholderPaintOf(this.imageView).setAlpha((255 - alpha) * ImageView.alphaOf(this.imageView) / 255);
		this.imageView.invalidate();
	}

	final ImageView imageView;
}
