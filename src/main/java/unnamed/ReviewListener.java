package unnamed;

/**
 * Told which feedback option the user picked in the feedback dialog (NONE when closed without a
 * choice).
 */
public interface ReviewListener {
    void onFeedbackSelected(FeedbackOption option);
}
