/*
 * Moves the video view's left and top margins from their start values toward the targets on each
 * frame of a bounce scroll. The animator runs from 0 to 1, so each margin becomes old + (new −
 * old) × fraction: for old -710 and new -640, a fraction of 0.5 gives -675, and the last frame at
 * 1 lands exactly on the target.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

/**
* Handles bounce scroll animation updates.
*
*/
class BounceScrollUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	
	BounceScrollUpdateListener(VideoZoomController outer, int oldLeft, int newLeft,
		int oldTop, int newTop) {
		this.outer = outer;
		this.oldLeft = oldLeft;
		this.newLeft = newLeft;
		this.oldTop = oldTop;
		this.newTop = newTop;
	}
	final VideoZoomController outer;
	final int oldLeft;
	final int newLeft;
	final int oldTop;
	final int newTop;
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) outer.videoView.getLayoutParams();
        float dleft = (newLeft - oldLeft) * value;
        layoutParams.leftMargin = (int) (oldLeft + dleft);
        float dtop = (newTop - oldTop) * value;
        layoutParams.topMargin = (int) (oldTop + dtop);
        outer.videoView.setLayoutParams(layoutParams);
        outer.videoView.requestLayout();
	}
};
