package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shrinks the multi-select action bar as the animation runs from 1 to 0; at 0 the bar is hidden.
 */
final class CollapseAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final MediaContentFragment fragment;
    private final ViewGroup.LayoutParams layoutParams;

    CollapseAnimationListener(MediaContentFragment fragment, ViewGroup.LayoutParams layoutParams) {
        this.fragment = fragment;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float fraction = (Float) animation.getAnimatedValue();
        layoutParams.height = (int) (fraction * fragment.actionControllerHeight);
        if (fragment.multiSelectBar != null) {
            fragment.multiSelectBar.requestLayout();
            if (fraction <= 0f) {
                fragment.multiSelectBar.setVisibility(View.GONE);
            }
        }
    }
}
