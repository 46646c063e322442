package com.altarel.IMP.ui.viewcontroller;

/**
 * Told which feedback option the user picked in UISendFeedbackDialog (NONE when closed without a
 * choice).
 */
public interface FeedbackListener {
    void onFeedbackSelected(FeedbackOption option);
}
