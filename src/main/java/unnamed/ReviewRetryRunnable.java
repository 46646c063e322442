/*
 * Shows the feedback dialog for the stored option when it runs; sign-in is not checked again here.
 */
package unnamed;

class ReviewRetryRunnable implements Runnable {
    ReviewRetryRunnable(ReviewListenerImpl parent, FeedbackOption option) {
        this.parent = parent;
        this.option = option;
    }

    @Override
    public void run() {
        this.parent.fragment.showFeedbackDialog(this.option, this.parent.page);
    }

    final ReviewListenerImpl parent;
    final FeedbackOption option;
}
