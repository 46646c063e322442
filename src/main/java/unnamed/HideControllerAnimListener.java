/*
 * Animator callback that clears the controller's overlay-animated flag when its animation ends;
 * VolumeGestureListener reads this flag to decide whether a single tap shows the controller.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.altarel.IMP.activity.video.RichMediaController;

public class HideControllerAnimListener extends AnimatorListenerAdapter {
	final RichMediaController controller;

	public HideControllerAnimListener(RichMediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		RichMediaController.setOverlayAnimated(this.controller, false);
	}
}
