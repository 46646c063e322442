/*
 * Runnable that requests focus on the fragment's focusTarget and then calls its onFocusRequested
 * hook, in that order.
 */
package unnamed;

class FocusRunnable
implements Runnable {
    final MediaContentFragment fragment;

    FocusRunnable(MediaContentFragment mediaContentFragment) {
        this.fragment = mediaContentFragment;
    }

    @Override
    public void run() {
        this.fragment.focusTarget.requestFocus();
        this.fragment.onFocusRequested();
    }
}
