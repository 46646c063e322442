/*
 * Chooses between a three-button and a two-button alert depending on whether the intro has been
 * recorded. It then turns the alert's numeric result into one of the CHOICE constants and calls
 * the listener once with it.
 */
package com.altarel.IMP.ui.viewcontroller.narration;

import com.altarel.RealPlayerCloud.R;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * Asks what to do with a voice narration when the user leaves recording: 0 discards it, 1 keeps
 * it and any other choice goes on recording. Before the intro is done nothing is recorded yet, so
 * only discard and continue are offered.
 */
public class ExitNarrationPrompt {

    public interface ExitNarrationPromptListener {
        void handleExitNarrationRecordingPromptSelection(int choice);
    }

    /**
     * These values are what the listener receives, not the alert's own result codes; the mapping
     * happens in show.
     */
    public static final int CHOICE_DISCARD = 0;
    public static final int CHOICE_SAVE = 1;
    public static final int CHOICE_CONTINUE = 2;

    /**
     * Set once at construction, so a given prompt always shows the same set of buttons.
     */
    private final boolean mIsRecordingIntroDone;

    public ExitNarrationPrompt(boolean isRecordingIntroDone) {
        mIsRecordingIntroDone = isRecordingIntroDone;
    }

    public void show(final ExitNarrationPromptListener listener) {
        if (mIsRecordingIntroDone) {
            AlertPresenter.showAlert(R.string.exit_narration_title, R.string.exit_narration_message,
                    R.string.exit_narration_discard, R.string.exit_narration_save, R.string.exit_narration_continue,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                            // With three buttons, result 1 maps to discard and result 2 to save,
                            // and any other result continues recording. For example, result 2
                            // gives CHOICE_SAVE, which is 1, so the alert codes and the constants
                            // are offset from each other.
                            listener.handleExitNarrationRecordingPromptSelection(
                                    result == 1 ? CHOICE_DISCARD : result == 2 ? CHOICE_SAVE : CHOICE_CONTINUE);
                        }
                    });
        } else {
            AlertPresenter.showAlert(R.string.exit_narration_title, R.string.exit_narration_message,
                    R.string.exit_narration_discard, R.string.exit_narration_continue,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController controller, int result) {
                            // Only RESULT_OK counts as discard; cancel or any other result keeps
                            // recording, so CHOICE_SAVE never comes out of this branch.
                            listener.handleExitNarrationRecordingPromptSelection(
                                    result == ViewController.RESULT_OK ? CHOICE_DISCARD : CHOICE_CONTINUE);
                        }
                    });
        }
    }
}
