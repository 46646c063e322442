package unnamed;

import com.altarel.widget.FadingProgressBar;

/**
 * Ends a FadingProgressBar's fade-out: the bar is then made GONE.
 */
public class ProgressBarHideListener extends ViewHideListener {

    public ProgressBarHideListener(FadingProgressBar progressBar) {
        super(progressBar);
    }
}
