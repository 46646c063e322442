/*
 * Finishes an ImageView crossfade. When the animator ends, the image and placeholder paints are
 * both set back to the view's own alpha. The view's fade animator is then cleared and the view is
 * redrawn, so the last partial frame's blend does not remain.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.altarel.IMP.ui.view.ImageView;

public class CrossfadeEndListener extends AnimatorListenerAdapter {
	public CrossfadeEndListener(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		ImageView.imagePaintOf(this.imageView).setAlpha(ImageView.alphaOf(this.imageView));
		ImageView.placeholderPaintOf(this.imageView).setAlpha(ImageView.alphaOf(this.imageView));
		ImageView.setFadeAnimator(this.imageView, null);
		this.imageView.invalidate();
	}

	final ImageView imageView;
}
