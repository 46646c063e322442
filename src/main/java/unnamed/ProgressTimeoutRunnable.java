package unnamed;

/**
 * Ends the page's loading indicator when loading took longer than the refresh delay.
 */
final class ProgressTimeoutRunnable implements Runnable {
    private final MediaContentFragment fragment;

    ProgressTimeoutRunnable(MediaContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showProgress(false);
    }
}
