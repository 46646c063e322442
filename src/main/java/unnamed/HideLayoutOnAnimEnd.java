/*
 * Animator callback that sets the PlayingInfoLayout to GONE only once the animation ends, so the
 * layout stays on screen while it animates and takes no layout space afterwards.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.altarel.IMP.activity.video.PlayingInfoLayout;

public class HideLayoutOnAnimEnd extends AnimatorListenerAdapter {
	final PlayingInfoLayout layout;

	public HideLayoutOnAnimEnd(PlayingInfoLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		this.layout.setVisibility(View.GONE);
	}
}
