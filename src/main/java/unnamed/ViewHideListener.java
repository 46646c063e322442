package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Ends a view's fade-out: the view is then made GONE.
 */
public class ViewHideListener extends AnimatorListenerAdapter {
    private final View view;

    public ViewHideListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }
}
