package unnamed;

/**
 * Scrolls the page's list back to its top.
 */
final class ScrollToTopRunnable implements Runnable {
    private final MediaContentFragment fragment;

    ScrollToTopRunnable(MediaContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.scrollToTop();
    }
}
