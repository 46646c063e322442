/*
 * Animator callback that makes the PlayingInfoLayout visible as the animation starts, the
 * counterpart of HideLayoutOnAnimEnd, which hides it when an animation ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.altarel.IMP.activity.video.PlayingInfoLayout;

public class ShowLayoutOnAnimStart extends AnimatorListenerAdapter {
	final PlayingInfoLayout layout;

	public ShowLayoutOnAnimStart(PlayingInfoLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onAnimationStart(Animator animator) {
		this.layout.setVisibility(View.VISIBLE);
	}
}
