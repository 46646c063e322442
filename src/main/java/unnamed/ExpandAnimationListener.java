/*
 * On each frame, sets the given layout params' height to the animated value times
 * actionControllerHeight and asks the bar to lay out again; CollapseAnimationListener reuses this
 * for the reverse run.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

/**
 * Grows the multi-select action bar to its full height as the animation runs from 0 to 1.
 */
class ExpandAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final MediaContentFragment fragment;
    private final ViewGroup.LayoutParams layoutParams;

    ExpandAnimationListener(MediaContentFragment fragment, ViewGroup.LayoutParams layoutParams) {
        this.fragment = fragment;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float fraction = (Float) animation.getAnimatedValue();
        // The cast truncates the result, so at 0.5 with a height of 101 the bar gets 50 pixels.
        layoutParams.height = (int) (fraction * fragment.actionControllerHeight);
        if (fragment.multiSelectBar != null) {
            fragment.multiSelectBar.requestLayout();
        }
    }
}
