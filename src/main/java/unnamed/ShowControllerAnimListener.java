/*
 * Animator callback that, as the animation starts, sets the controller's overlay-animated flag and
 * makes the controller visible, so it is on screen for the whole animation;
 * HideControllerAnimListener clears that flag.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.altarel.IMP.activity.video.RichMediaController;

public class ShowControllerAnimListener extends AnimatorListenerAdapter {
	final RichMediaController controller;

	public ShowControllerAnimListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onAnimationStart(Animator animator) {
		RichMediaController.setOverlayAnimated(this.controller, true);
		this.controller.setVisibility(View.VISIBLE);
	}
}
