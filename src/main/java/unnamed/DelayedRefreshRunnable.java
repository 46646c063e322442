package unnamed;

/**
 * The page's scheduled refresh: the pending refresh is cleared and the items are read again.
 */
final class DelayedRefreshRunnable implements Runnable {
    private final MediaContentFragment fragment;

    DelayedRefreshRunnable(MediaContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.cancelRefresh();
        fragment.refreshSelectionState();
    }
}
