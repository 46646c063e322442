package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shrinks the multi-select action bar as the animation runs from 1 to 0; at 0 the bar is hidden.
 */
final class CollapseAnimationListener extends ExpandAnimationListener {

    CollapseAnimationListener(MediaContentFragment fragment, ViewGroup.LayoutParams layoutParams) {
        super(fragment, layoutParams);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        super.onAnimationUpdate(animation);
        if (fragment.multiSelectBar != null && (Float) animation.getAnimatedValue() <= 0f) {
            fragment.multiSelectBar.setVisibility(View.GONE);
        }
    }
}
