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
		// When the fade ends, both paints return to the full image alpha and the animator
		// reference is cleared.
		ImageView.getImagePaint(this.imageView).setAlpha(ImageView.getImageAlphaOf(this.imageView));
		ImageView.getPlaceholderPaint(this.imageView).setAlpha(ImageView.getImageAlphaOf(this.imageView));
		ImageView.setFadeAnimator(this.imageView, null);
		this.imageView.invalidate();
	}

	final ImageView imageView;
}
