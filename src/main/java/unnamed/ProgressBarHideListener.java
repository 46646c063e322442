package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.altarel.widget.FadingProgressBar;

/**
 * Ends a FadingProgressBar's fade-out: the bar is then made GONE.
 */
public class ProgressBarHideListener extends AnimatorListenerAdapter {
    private final FadingProgressBar progressBar;

    public ProgressBarHideListener(FadingProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        progressBar.setVisibility(View.GONE);
    }
}
